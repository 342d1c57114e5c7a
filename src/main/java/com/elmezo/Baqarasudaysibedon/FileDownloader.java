/*
 * Queues each intent on IntentService's single worker thread, while onStartCommand, on the main
 * thread, first marks CANCEL requests in the shared cancelled set. A download request is checked
 * against that set and against an existing target, then fetched with HttpURLConnection and checked
 * for status and content type. The body is streamed into the temp file with progress at most every
 * half second, and then renamed to the target. Every outcome goes out as a local broadcast whose
 * action is the broadcast prefix plus the outcome name, and whose extras copy the request's.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after the other. The body is written to the
 * temp path (AudioCacheMap.tempPathFor) and moved to TO_PATH when complete. Each reply hands back
 * the request's extras (AUDIO_CACHE_FILENAME, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT, ...):
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, 0 when unknown), DOWNLOADED, CANCELLED after
 * the action CANCEL for the uri, ERROR with ERROR_MESSAGE (a failed request, a refused
 * UNACCEPTABLE_MIME_TYPES type, a read or write failure). Without OVERWRITE a file already at
 * TO_PATH counts as the download.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.elmezo.Baqarasudaysibedon.FileDownloader.action.CANCEL";
    /**
     * 500000000 ns is half a second, the least time between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 500000000L;

    /**
     * Uris whose download is cancelled: set at once when CANCEL arrives, checked by the worker
     * before a queued download starts and after each read of a running one. The connection is not
     * closed from here: on the JVM a disconnect waits for the read in progress, which would hold
     * up the main thread while the server sends nothing.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so the mark is set even while an
        // earlier download holds the worker.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI");
            if (fromUri != null) cancelled.add(fromUri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String fromUri = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI");
        if (fromUri == null) return;
        if (CANCEL.equals(intent.getAction())) {
            // The download it was for has ended (or never ran): the mark is no longer needed.
            cancelled.remove(fromUri);
            return;
        }
        // remove() is true only once per mark, so one CANCEL ends at most one download: a queued
        // one here, or a running one in the read loop or the catch.
        if (cancelled.remove(fromUri)) {
            reply(intent, "CANCELLED");
            return;
        }
        final String toPath = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.TO_PATH");
        final File target = new File(toPath);
        // The existing file is reported without any network request.
        if (!intent.getBooleanExtra("com.elmezo.Baqarasudaysibedon.extra.OVERWRITE", false) && target.exists()) {
            reply(intent, "DOWNLOADED");
            return;
        }
        // DOWNLOADING goes out before connecting, so when the connection then fails, ERROR follows
        // it.
        reply(intent, "DOWNLOADING");
        // The body is written to the temp path and reaches TO_PATH only by the rename after the
        // stream has ended.
        final File temp = new File(AudioCacheMap.tempPathFor(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; any status other than 200, for example 206 or
            // 404, ends with an ERROR carrying the code and the server's message.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, getString(R.string.download_http_error, code, connection.getResponseMessage()));
                return;
            }
            final String type = connection.getContentType();
            if (isUnacceptable(type, intent.getStringArrayListExtra("com.elmezo.Baqarasudaysibedon.extra.UNACCEPTABLE_MIME_TYPES"))) {
                error(intent, getString(R.string.download_refused_type, type));
                return;
            }
            // getContentLengthLong gives -1 when the length is unknown; clamping it to 0 sends the
            // TOTAL_BYTES value that receivers take as unknown.
            final long total = Math.max(0L, connection.getContentLengthLong());
            final File directory = temp.getParentFile();
            // When the folder cannot be made, FileOutputStream throws FileNotFoundException, which
            // the catch below reports as ERROR.
            if (directory != null) directory.mkdirs();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[8192];
                long lastReport = System.nanoTime();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The mark is checked after each read returns, so a cancel during a blocking
                    // read takes effect when the server next sends data or closes. The chunk just
                    // read is not written.
                    if (cancelled.remove(fromUri)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    // Throttles progress: with reads at 0.3 s and 0.6 s after the last report,
                    // only the second one broadcasts, and the window restarts from it.
                    if (System.nanoTime() - lastReport >= PROGRESS_INTERVAL_NANOS) {
                        lastReport = System.nanoTime();
                        progress(intent, done, total);
                    }
                }
                // n differs from -1 only when the loop was left by the break, that is, by a
                // cancel.
                if (n != -1) {
                    out.close();
                    temp.delete();
                    reply(intent, "CANCELLED");
                    return;
                }
            }
            // A last report with the final count, since the throttle may have held back the report
            // of the last chunks.
            progress(intent, done, total);
            // Whether renameTo replaces an existing file depends on the platform, so the old
            // target is deleted first.
            if (target.exists()) target.delete();
            if (!temp.renameTo(target)) {
                // A failed rename, for example across file systems, leaves no temp file behind and
                // reports the target path.
                temp.delete();
                error(intent, getString(R.string.download_unable_to_move, toPath));
                return;
            }
            reply(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            temp.delete();
            // A mark found when an exception arrives turns the failure into CANCELLED. Otherwise
            // the exception's message is sent, or its toString when the message is null.
            if (cancelled.remove(fromUri)) reply(intent, "CANCELLED");
            else error(intent, (e.getMessage() != null) ? e.getMessage() : e.toString());
        } finally {
            // Runs for every outcome, early returns included, on the worker thread and after the
            // streams are closed.
            if (connection != null) connection.disconnect();
        }
    }

    /** True when the media type of contentType (its parameters left out) is one of types. */
    private static boolean isUnacceptable(final String contentType, final ArrayList<String> types) {
        if (contentType == null || types == null) return false;
        // For example "Audio/MPEG; charset=x" becomes "audio/mpeg", and each listed type is
        // lowercased too before the comparison.
        final String mediaType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (mediaType.equals(type.toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    private Intent replyIntent(final Intent request, final String broadcast) {
        final Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast." + broadcast);
        // IntentFilter matching needs every category of an intent to be in the filter, so a
        // receiver's filter must list CATEGORY_DEFAULT to get these replies.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all request extras, so each reply carries FROM_URI, TO_PATH and the rest beside
        // its outcome.
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void reply(final Intent request, final String broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent(request, broadcast));
    }

    private void progress(final Intent request, final long bytes, final long total) {
        final Intent intent = replyIntent(request, "PROGRESS");
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void error(final Intent request, final String message) {
        final Intent intent = replyIntent(request, "ERROR");
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
