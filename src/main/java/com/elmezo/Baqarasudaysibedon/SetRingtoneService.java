/*
 * Handles one request at a time on the IntentService worker thread. It reads the track, folder and
 * sound type from the intent, copies the track into the MediaStore through copyToMediaStore, and
 * only when that yields a uri makes it the default for the type. The outcome always goes back as a
 * local broadcast whose action carries the class prefix, so the app's own screens learn the result
 * without any return value.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's default ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm
 * (4): copies it into the shared folder of that kind of sound, adds it to the MediaStore as such,
 * and sets it as the default (Audio338076 has asked for the permissions this needs). Broadcasts
 * RINGTONE_SET when done, else ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the extra names read from the request and by both result actions, so senders and
     * receivers must use the same prefix.
     */
    private static final String PREFIX = "com.elmezo.Baqarasudaysibedon.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE (1).
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that every path that does not reach the success line, whether a null
        // uri or a caught exception, reports ERROR.
        String action = PREFIX + "ERROR";
        try {
            Uri uri = copyToMediaStore(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // Unreadable track, no shared storage, or the MediaStore refused the row.
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // A broadcast's categories must all appear in a receiver's filter, so receivers of these
        // results must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts stay in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Chooses the source by the item's kind, in order: an asset, prefixed with the folder when one
     * is given (folder "audio", uri "a.mp3" gives "audio/a.mp3"); a raw resource, looked up by
     * name; a remote file, read over the network; otherwise a local file path.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isResource()) {
            return getResources().openRawResource(getResources().getIdentifier(item.uri, "raw", getPackageName()));
        }
        if (item.isRemoteFile()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    /**
     * Adds the track to the MediaStore as the given kind of sound, its file in that kind's shared
     * folder (Ringtones, Notifications or Alarms). From Android 10 the MediaStore owns shared
     * storage: the row comes first and the file is written through it. Before, the file is written
     * there and its row added (an earlier row of the same file replaced). Null when the MediaStore
     * adds no row.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Type 2 goes to Notifications and type 4 to Alarms; every other value, ringtone included,
        // goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // For example "dir/song.mp3" gives "song.mp3"; a resource uri is a bare resource name with
        // no extension, hence the branch below.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (item.isResource()) {
            // The resource's own file name, e.g. res/raw/bell.ogg, gives the file its extension.
            TypedValue value = new TypedValue();
            // With resolve true, value.string holds the resource's packaged path, whose last part
            // keeps the extension.
            getResources().getValue(getResources().getIdentifier(item.uri, "raw", getPackageName()), value, true);
            name = new File(value.string.toString()).getName();
        }
        // "bell.ogg" gives extension "ogg" and so "audio/ogg"; an extension with no known type
        // falls back to audio/mpeg.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For types 1, 2 and 4 exactly one of the three flags is true; any other type sets none.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        // The track is opened first, so that one that cannot be read leaves nothing behind.
        InputStream in = openTrack(item, folder);
        // The outer finally closes the track on every path, the early null return included.
        try {
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The trailing slash makes the row land inside that folder, e.g. "Ringtones/".
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = resolver.insert(table, values);
                // No row means no file was created, so there is nothing to clean up.
                if (uri == null) {
                    return null;
                }
                out = resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Fails only when the folder is missing and cannot be made.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Removing any earlier row for the same path keeps a repeated request from leaving
                // two rows for one file.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                // If this insert gives null, the file is still written below, but null is returned
                // and ERROR is broadcast.
                uri = resolver.insert(table, values);
            }
            try {
                // Copies in 8 KiB chunks until read gives -1 at the end of the track.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Closed even when the copy fails, so that no stream to the file or row stays
                // open.
                out.close();
            }
            // Returned only after the whole track is written, so the default sound is never set to
            // a partial file.
            return uri;
        } finally {
            in.close();
        }
    }
}
