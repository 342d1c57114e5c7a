/*
 * Keeps the download state and saved play position of each remote uri in an access-ordered
 * LinkedHashMap, so every get marks an entry as recently used and trim drops entries from the
 * front. Public methods lock on the map itself. obtain creates missing entries for the setters and
 * trims right away, and changed reports every change that affects status to statusListener.
 * readFile and writeFile move a map to and from JSON in the app's files and keep the use order,
 * and AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater drive those reads and writes.
 */
package com.elmezo.Baqarasudaysibedon;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: an entry per remote uri, holding its download status, whether its file is
 * downloaded, where that file is, and the saved play position. It holds at most capacity entries;
 * the least recently used entry is dropped past that, its downloaded file deleted and reported
 * through deleteCallback. The downloads live in one directory on external storage. A map is saved
 * as plain JSON in a file of the app's files directory (writeFile, readFile).
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onFileDeleted(String fileName, String path, boolean deleted);
    }

    /**
     * With capacity 0, trim drops any entry obtain makes before obtain returns it, so setters on
     * EMPTY keep nothing and its getters give the defaults.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of every change of an entry but a position alone, with the entry's status. */
    public volatile CacheStatusSource.StatusListener statusListener;
    /**
     * Called only for a dropped entry whose file was on disk, with whether deleting it worked; it
     * is volatile so it can be set from a thread other than the one trimming.
     */
    public volatile FileDeleteCallback deleteCallback;

    private final int capacity;
    /**
     * accessOrder is true, so get and put move an entry to the end and iteration runs from least
     * to most recently used; containsKey leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(final int capacity, final FileDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** The path a download of path is written to before it is complete. */
    static String tempPathFor(final String path) {
        // For example, "/d/1a2b_x.mp3" becomes "/d/1a2b_x.mp3.part".
        return path + ".part";
    }

    /**
     * Puts every entry of other into this map; an entry of other replaces one under the same key.
     */
    public void mergeFrom(final AudioCacheMap other) {
        // Merging null or the map itself does nothing.
        if (other == null || other == this) return;
        final CacheItem[] merged;
        // The copies are taken under other's lock and put under this lock, so the two locks are
        // never held together and two maps merging into each other cannot block each other; the
        // copies also keep later changes in other out of this map.
        synchronized (other) {
            merged = new CacheItem[other.items.size()];
            int i = 0;
            for (CacheItem item : other.items.values()) merged[i++] = new CacheItem(item);
        }
        synchronized (this) {
            // put replaces an entry with the same key and moves it to the most recent end, and
            // trim may then drop older entries and delete their files; the status listener is not
            // told of merged entries.
            for (CacheItem item : merged) items.put(item.fileName, item);
            trim();
        }
    }

    public synchronized int getProgress(final String key) {
        final CacheItem item = items.get(key);
        // A missing entry gives 0 without one being created, though an existing entry counts as
        // used.
        return (item != null) ? item.position : 0;
    }

    /** True when the position changed; the status listener is not told, as no status changed. */
    public synchronized boolean setProgress(final String key, final int progress) {
        // obtain creates the entry, so saving a position for a new uri adds it and can trim an
        // older one; a null or empty key gives false.
        final CacheItem item = obtain(key);
        if (item != null && item.position != progress) {
            item.position = progress;
            return true;
        }
        return false;
    }

    public synchronized void setProgress(final String key, final int progress, final CacheItem.CacheStatus status) {
        final CacheItem item = obtain(key);
        if (item != null && (item.position != progress || item.status != status)) {
            item.position = progress;
            item.status = status;
            changed(item);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(final String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized void setStatus(final String key, final CacheItem.CacheStatus status) {
        final CacheItem item = obtain(key);
        if (item != null && item.status != status) {
            item.status = status;
            changed(item);
        }
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // The copy keeps caller changes out of the map.
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean hasEntry(final String key) {
        // Unlike the other getters, this does not count as a use, so it never changes which entry
        // trim drops next.
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getFilePath(final String key) {
        final CacheItem item = items.get(key);
        // Without an entry, the path is built the same way obtain would store it, but no entry is
        // added.
        return (item != null) ? item.path : new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    /**
     * The name of the file that holds the download of a uri: the hash of the whole uri, so that
     * two uris with the same last path segment do not share a file, then that segment.
     */
    public String getFileName(final String uri) {
        if (uri == null) return "";
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public synchronized void setAvailable(final String key, final boolean available) {
        final CacheItem item = obtain(key);
        // Marking an entry that is already in that state reports nothing.
        if (item != null && item.cached != available) {
            item.cached = available;
            changed(item);
        }
    }

    public String getDirectory() {
        // The directory is the same for every map: external storage, then Android/data, then this
        // class's package name, then files/audio_cache.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    public String getTempPath(final String key) {
        return tempPathFor(getFilePath(key));
    }

    public synchronized void setTempPath(final String key, final String tempPath) {
        final CacheItem item = obtain(key);
        // The stored value is compared first, so setting the same temp path twice reports only
        // once.
        if (item != null && !tempPath.equals(item.tempPath)) {
            item.tempPath = tempPath;
            changed(item);
        }
    }

    /** Reads a map saved by writeFile; FileNotFoundException when there is no such file. */
    static AudioCacheMap readFile(final Context context, final String name) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(name)) {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        }
        // A missing items array, or an entry without fileName or path, throws JSONException; an
        // unknown status name makes valueOf throw IllegalArgumentException.
        final JSONArray array = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
        // Entries go in file order, which writeFile made least recently used first, so the use
        // order survives a round trip. Nothing is trimmed here, even past cacheSize, until a new
        // entry is obtained or a map is merged in, and the new map has no listener or delete
        // callback.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject json = array.getJSONObject(i);
            final CacheItem item = new CacheItem();
            item.fileName = json.getString("fileName");
            item.path = json.getString("path");
            item.tempPath = json.optString("tempPath", "");
            item.cached = json.optBoolean("cached", false);
            item.status = CacheItem.CacheStatus.valueOf(json.optString("status", "NONE"));
            item.position = json.optInt("position", 0);
            map.items.put(item.fileName, item);
        }
        return map;
    }

    /** Writes the entries, least recently used first, to the app's file of that name. */
    synchronized void writeFile(final Context context, final String name) throws IOException, JSONException {
        final JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            final JSONObject json = new JSONObject();
            json.put("fileName", item.fileName);
            json.put("path", item.path);
            json.put("tempPath", item.tempPath);
            json.put("cached", item.cached);
            json.put("status", item.status.name());
            json.put("position", item.position);
            array.put(json);
        }
        // The bytes are built under the map's lock, and the file work below also takes the class
        // lock, so writes from all maps happen one at a time.
        final byte[] bytes = new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8);
        // The saver and the updater may write one file at once: each write goes whole to a temp
        // file that then replaces the file, so a reader never sees a part.
        synchronized (AudioCacheMap.class) {
            final File file = context.getFileStreamPath(name);
            final File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(bytes);
            }
            // A failed rename turns into an IOException, which the services reply as ERROR.
            if (!temp.renameTo(file)) throw new IOException("Unable to write " + file);
        }
    }

    /** The entry of key, made when there is none. */
    private CacheItem obtain(final String key) {
        // A null or empty key gets no entry, so every setter then changes nothing.
        if (key == null || key.length() == 0) return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = key;
            item.path = new File(getDirectory(), getFileName(key)).getAbsolutePath();
            items.put(key, item);
            // The new entry is the most recent, so trim drops older entries first.
            trim();
        }
        return item;
    }

    private void changed(final CacheItem item) {
        final CacheStatusSource.StatusListener listener = statusListener;
        // The listener is read once into a local, so clearing it from another thread between the
        // check and the call cannot lead to a call on null.
        if (listener != null) listener.onStatusChanged(item.fileName, item.status);
    }

    /** Drops the least recently used entries past the capacity, deleting their files. */
    private void trim() {
        final Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // For example, with capacity 2 and entries A, B, C in use order, only A is dropped; if A's
        // file is not on disk, the callback is not called.
        while (items.size() > capacity && it.hasNext()) {
            final CacheItem dropped = it.next().getValue();
            it.remove();
            final File file = new File(dropped.path);
            if (file.exists()) {
                final boolean deleted = file.delete();
                final FileDeleteCallback callback = deleteCallback;
                if (callback != null) callback.onFileDeleted(dropped.fileName, dropped.path, deleted);
            }
        }
    }

}
