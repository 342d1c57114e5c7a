/*
 * Keeps an in-memory map of audio cache items keyed by uri, tied to a named cache file, and drives
 * separate services through intents. FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records a finished download
 * into a cache file that is not current. Their results come back as local broadcasts to the inner
 * receivers registered in onCreate. Those receivers update the map, the set of pending uris and
 * the foreground count, then rebroadcast under the AudioCache action prefix. Status changes pass
 * through statusRelay, which stamps lastChangeTime, and a SAVED report stamps lastSaveTime;
 * hasChanges compares the two so that a save starts only after a change. A static registry holds
 * maps by cache file name, so a map can be found again by name after the current file changes.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusSource {

    /**
     * Prefix for the private preference booleans that mark cache files the loader reported missing
     * during a merge load; loadAndMerge skips any name marked this way.
     */
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";

    /**
     * Each receiver field stays null until onCreate registers it and is set back to null in
     * onDestroy, so each receiver is registered at most once per service instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of outstanding foreground requests. showForegroundNotification adds one,
     * releaseForeground removes one, and the service leaves the foreground only when the count
     * reaches zero.
     */
    private int foregroundCount;
    /**
     * Uris whose download was started here or reported as downloading and has not yet ended. The
     * set is created on first add and dropped back to null once empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the last SAVED report from the saver for the file being saved; hasChanges compares
     * it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by statusRelay on each status change, by setProgress when the map stores a position,
     * and after a load or merge, so the next saveIfChanged writes the file.
     */
    private long lastChangeTime;
    /**
     * When non-null, statusRelay calls it after the STATUS_CHANGE broadcast for each change on the
     * current map.
     */
    private CacheStatusSource.StatusListener statusListener;
    /**
     * Name of the cache file the current map belongs to. It is empty until changeCurrentFile first
     * sets it, and while it is empty the first switch merges the unnamed map into the chosen file.
     */
    private String currentFileName = "";
    /**
     * Name of the file being saved, used to drop repeated save requests for that file and to match
     * saver broadcasts. Set back to "" when the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String savingFileName;
    /**
     * Name of the file being loaded; loadFile skips a second request for the same name until a
     * loader broadcast clears it.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save ends; the saver receiver loads it and clears the name,
     * and loadFile clears it when it starts that load itself.
     */
    private String pendingFileName = "";
    /**
     * Turns the outcome of a deletion the map itself performs into a DELETED broadcast, or into an
     * ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback =
            new AudioCacheMap.FileDeleteCallback() {
                @Override
                public final void onFileDeleted(String fileName, String path, boolean deleted) {
                    if (deleted) broadcastDeleted(fileName, path);
                    else broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                }
            };
    /**
     * Initial map. onCreate replaces it if it is null or the shared EMPTY map, and attaches
     * statusRelay in either case.
     */
    private AudioCacheMap cache = new AudioCacheMap(cacheSize(), deleteCallback);
    LocalBroadcastManager localBroadcastManager;
    /**
     * Attached to each map that becomes current. Stamping lastChangeTime first makes hasChanges
     * true, so any status change leads to a later save. The STATUS_CHANGE broadcast carries the
     * status as its enum name and the uri as FILE.
     */
    private CacheStatusSource.StatusListener statusRelay =
            new CacheStatusSource.StatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
                    lastChangeTime = System.currentTimeMillis();
                    final Intent intent = new Intent();
                    intent.setAction("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.STATUS", status.name());
                    intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);
                    if (statusListener != null) statusListener.onStatusChanged(key, status);
                }
            };
    /**
     * Capacity given to every AudioCacheMap this service builds.
     */
    static int cacheSize() {
        return 1024;
    }
    /** Counts one more foreground request and shows the given notification for the service. */
    private void showForegroundNotification(Notification notification) {
        // The count is raised before startForeground so that each later releaseForeground call is
        // matched by an earlier request.
        ++foregroundCount;
        // The same notification id is reused by the PROGRESS handler, so progress updates replace
        // this notification and do not add a new one.
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * With a running instance, saves at once but only if something changed. Otherwise it starts
     * the service with SAVE_CACHE and ONLY_IF_CHANGED, and onStartCommand applies the same check.
     * No FILENAME extra is sent, so the current file name is used.
     */
    static void requestSave(final Context context, final AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            final Intent intent = new Intent(
                    "com.elmezo.Baqarasudaysibedon.AudioCache.action.SAVE_CACHE",
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }
    /**
     * Static, so registered maps are shared by every instance of the service for the life of the
     * process. Created lazily by registerCache and stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Stores true under PREF_NOTFOUND_PREFIX plus the name in the private "AudioCacheService"
     * preferences. apply writes asynchronously. A null or empty name is ignored.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Returns false for a null or empty name, or for a name that was never marked.
     */
    private static boolean wasNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) return prefs.getBoolean(PREF_NOTFOUND_PREFIX + fileName, false);
        }
        return false;
    }
    /**
     * Does nothing for an empty name, a null map, or the name already being saved. The map is
     * registered under the name before the saver starts, so it can be looked up by that name. For
     * example, saving "a" twice in a row starts one saver until a saver broadcast for "a" clears
     * savingFileName.
     */
    private void startSaver(final String fileName, final AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Started as a foreground service, so the saver can run while this app is in the
            // background on newer Android versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Asks the updater to mark key as downloaded to path inside the cache file fileName, which is
     * not the current one. Any null or empty argument starts nothing.
     */
    private void startUpdaterService(final String fileName, final String key, final String path, final Intent downloaderIntent) {
        if (fileName == null || fileName.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) return;
        final Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // Copies every extra of the downloader's broadcast, such as AUTOPLAY and AUTOPLAY_INTENT.
        // The explicit puts that follow replace any copied extra with the same name.
        if (downloaderIntent != null) {
            intent.putExtras(downloaderIntent.getExtras());
        }
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.AUDIO_CACHE_FILENAME", fileName);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.KEY", key);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * If key has no registered map, a fresh empty map becomes current, is registered under key and
     * is loaded asynchronously. In that case the previous map is not merged. If key has a
     * registered map, that map takes over this service's callbacks, and with merge set the
     * previous current map is merged into it. The registered != cache check keeps a map from merging
     * into itself.
     */
    private void setCurrentFile(final String key, final boolean merge) {
        AudioCacheMap registered = findCache(key);
        if (registered == null) {
            cache = new AudioCacheMap(cacheSize(), deleteCallback);
            // A fresh map has no listener yet; without statusRelay its changes would be neither
            // broadcast nor stamped for saving.
            cache.statusListener = statusRelay;
            registerCache(key, cache);
            // The loader answers with a LOADED broadcast, and the loader receiver then calls this
            // method again with merge set.
            loadFile(key);
        } else {
            registered.deleteCallback = deleteCallback;
            registered.statusListener = statusRelay;
            if (merge && cache != null && registered != cache) registered.mergeFrom(cache);
            cache = registered;
        }
        // Set synchronously after loadFile. The loader receiver acts on a plain LOADED broadcast
        // only while this still names the loaded file, so a switch to another file before the load
        // ends makes that result be ignored.
        currentFileName = key;
    }
    /**
     * Makes the registered cache of fileName the current cache, merged with the previous one,
     * and deletes the saved file of fileName.
     */
    private boolean mergeCachedFile(String fileName) {
        // Acts only on a file other than the current one, and only if a map for it is registered
        // by the time the loader reports LOADED.
        if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName) == false) {
            final AudioCacheMap loaded = AudioCacheService.findCache(fileName);
            if (loaded != null) {
                if (loaded != null) {
                    loaded.deleteCallback = deleteCallback;
                    loaded.statusListener = statusRelay;
                    // The current map's entries are merged into the loaded map, which then becomes
                    // current. It is registered under the current name, so that name now resolves
                    // to the merged data.
                    if (loaded != this.cache && this.cache != null) loaded.mergeFrom(this.cache);
                    this.cache = loaded;
                    registerCache(currentFileName, this.cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the saved cache file is kept.
                final File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                // The saved file is deleted on a background task and the result is ignored, so a
                // failed deletion is not reported.
                if (file.exists()) new FileDeleteTask(new AudioCacheDeleteCallback(this, path)).execute(path);
                // Marking the name as not found stops loadAndMerge from asking to merge the same
                // file again.
                markNotFound(this, fileName);
                // Only the registry entry for the merged file is removed; the same map object
                // stays registered under the current name.
                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) cacheRegistry.remove(fileName);
                // Returns true once the merge happened, whether or not a saved file existed to
                // delete.
                return true;
            }
        }
        return false;
    }
    /**
     * Returns null for a null or empty key, before any registration, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap findCache(String cacheKey) {
        return (cacheKey != null && cacheKey.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(cacheKey) : null;
    }
    /**
     * A null map removes the key's entry; a null or empty key is ignored.
     */
    public static void registerCache(final String cacheKey, final AudioCacheMap cache) {
        if (cacheKey != null && cacheKey.length() > 0) {
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cache != null) cacheRegistry.put(cacheKey, cache);
                else {
                    cacheRegistry.remove(cacheKey);
                }
            }
        }
    }
    /**
     * Saves the current map under the current file name only when a change came after the last
     * save. startSaver drops the request if the current name is empty or already being saved.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, cache);
        }
    }
    /**
     * Registers the map under its file name before saving, so the map can be found by that name
     * after the current file changes.
     */
    private void saveCurrent() {
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
    }
    /**
     * Tells listeners that a requested uri is already on disk at toPath and no download was
     * started.
     */
    private void notifyAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI", fromUri);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Example: a change at 1000 ms and a save at 900 ms give true; a SAVED report at 1200 ms gives
     * false until the next change.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Built once and reused on the "audio_cache" channel created in onCreate. Callers overwrite
     * the content text and progress each time before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Tells listeners that fromUri is now on disk at toPath, whether the current map or the
     * updater recorded it.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI", fromUri);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * ArraySet keeps each uri once, so adding a pending uri again changes nothing.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    /**
     * Removing a uri that is not pending does nothing; an emptied set is dropped to null.
     */
    private void removePendingDownload(final String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }
    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(final String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }
    /**
     * Example: two downloads raise the count to 2. The first to end brings it to 1 and the service
     * stays in the foreground. The second brings it to 0, which saves if changed and calls
     * stopForeground(true), removing the notification. A release at 0 is clamped back to 0.
     */
    private void releaseForeground() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    /**
     * Returns the text after the last separator. A forward slash is used whenever one is present,
     * and only then a backslash. Example: "a/b\\c.mp3" gives "b\\c.mp3", and "c.mp3" comes back
     * whole. A null path gives "".
     */
    private static String fileNameOf(final String path) {
        if (path == null) return "";
        final int slash = path.lastIndexOf('/');
        final int backslash = path.lastIndexOf('\\');
        int pos = -1;
        if (slash >= 0) pos = slash;
        else if (backslash >= 0) pos = backslash;
        return (pos >= 0) ? path.substring(pos + 1) : path;
    }

    /**
     * Returns -1 when there is no current map, as after onDestroy.
     */
    @Override
    public final int getProgress(final String key ){
        if (cache != null) {
            return cache.getProgress(key);
        }
        return -1;
    }
    /**
     * The map's boolean result tells whether it stored the position; only then is the change
     * stamped.
     */
    public final void setProgress(final String key, final int progress) {
        // A position alone is no status change: it is only stamped, so that it is saved.
        if (cache != null && cache.setProgress(key, progress)) {
            lastChangeTime = System.currentTimeMillis();
        }
    }
    public final void setProgress(final String key, final int progress, final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgress(key, progress, status);
        }
    }

    public final void setStatus(final String key, final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }
    /**
     * Always writes the current map, whatever the name. For example, a SAVE_CACHE request with
     * FILENAME "x" saves the current map as "x" and registers it under "x".
     */
    private void saveCache(final String cacheFileName) {
        startSaver(cacheFileName, cache);
    }
    /**
     * Downloads fromUri. If fromUri exists in cache, it is not downloaded unless overwrite
     * is set to true. No error is broadcast if fromUri exists in cache and overwrite is set
     * to false.
     */
    public final boolean download(final String fromUri, final boolean autoPlay) { return download(fromUri, false, autoPlay, null); }
    /**
     * A uri that is already pending returns true with no new notification or count. Every other
     * call shows the notification and adds one foreground request before any check runs; a call
     * that starts no download releases it again.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayAction) {
        // A repeated request for a uri still being fetched neither counts again nor shows the
        // notification again.
        if (isPending(fromUri)) return true;
        final Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry marked cached is trusted only if its file is still on
            // disk. If the file is gone, the call falls through and downloads it again.
            if (!overwrite && cache.isCached(fromUri)) {
                final String cachedPath = cache.getFilePath(fromUri);
                if (new File(cachedPath).exists()) {
                    // READY is set and ALREADY_IN_CACHE is broadcast in place of a download, and
                    // the foreground request taken above is released at once.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    notifyAlreadyInCache(fromUri, cachedPath);
                    releaseForeground();
                    return true;
                }
            }
            // Without mounted external storage nothing is queued; the call falls to the release
            // below and returns false.
            if (ExternalStorageChecker.isMounted()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory, so the downloader can write into it even when this
                // is the first download.
                new File(cache.getDirectory()).mkdirs();
                final String tempPath = cache.getTempPath(fromUri);
                cache.setTempPath(fromUri, tempPath);
                final Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI", fromUri);//file link
                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TO_PATH", cache.getFilePath(fromUri));//path where the file will be written
                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY", autoPlay);
                // The current file name travels with the download and comes back in every
                // downloader broadcast, so the receiver can tell whether the result belongs to the
                // map that is current then.
                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayAction != null) {
                    intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY_INTENT", autoPlayAction);
                }
                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable, so an HTML page served
                // in place of the audio is not stored as the file.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.elmezo.Baqarasudaysibedon.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending once the downloader has been started; the foreground request
                // stays held until DOWNLOADED, CANCELLED or ERROR releases it.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Reached for a null or empty uri, a null map, or unmounted storage, so the request taken
        // above is not left held.
        releaseForeground();
        return false;
    }
    /**
     * Asks the downloader to cancel a queued or running download.
     * @param key The uri being downloaded
     */
    public final void cancelDownload(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            final CacheItem.CacheStatus status = cache.getStatus(key);
            // Only queued or running downloads are cancelled; other statuses are ignored. The
            // outcome comes back as a CANCELLED or ERROR broadcast from the downloader.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                final Intent intent = new Intent("com.elmezo.Baqarasudaysibedon.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI", key);
                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }
    public final boolean deleteCache(final String fileName) {
        // Returns false unless the map exists, storage is mounted and the uri is marked cached.
        if (cache != null && fileName != null && fileName.length() > 0 && ExternalStorageChecker.isMounted() && cache.isCached(fileName)) {
            final String path = cache.getFilePath(fileName);
            if (path != null && path.length() > 0) {
                // An existing file is deleted on a background task. On success the item is marked
                // unavailable and READY and DELETED is broadcast; on failure an ERROR names the
                // path.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                cache.setAvailable(fileName, false);
                                cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fileName, path);
                            } else broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // A file already missing from disk only has its state reset, and no DELETED
                    // broadcast is sent.
                    cache.setAvailable(fileName, false);
                    cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                }
            }
            // Returns true as soon as the uri was cached, before the background deletion has
            // finished, and also when the stored path is empty.
            return true;
        }
        return false;
    }

    /* Cache reads and writing */
    @Override
    public final CacheItem.CacheStatus getStatus(final String fileName) { return (cache != null) ? cache.getStatus(fileName) : CacheItem.CacheStatus.NONE; }
    /**
     * These delegate to the current map. With no map they return "", false, NONE or
     * CacheItem.empty() instead of failing.
     */
    public final String getCacheDirectory() { return (cache != null) ? cache.getDirectory() : ""; }
    public final CacheItem getItem(final String fileName) { return (cache != null) ? cache.getItem(fileName) : CacheItem.empty(); }
    public final boolean hasEntry(final String fileName) { return (cache != null) && cache.hasEntry(fileName); }
    public final boolean isCached(final String fileName) { return (cache != null) && cache.isCached(fileName); }
    public final String getFilePath(final String fileName) { return (cache != null) ? cache.getFilePath(fileName) : ""; }
    public final String getFileName(final String filePath) { return (cache != null) ? cache.getFileName(filePath) : ""; }
    public final void setAvailable(final String fileName, final boolean available) { if (cache != null) cache.setAvailable(fileName, available); }

    /* Broadcasts */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        // Tells listeners that the file for fromUri at toPath was deleted.
        final Intent intent = new Intent();
        intent.setAction("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI", fromUri);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {
        // Generic error: FILE is empty and no message is attached.
        final Intent intent = new Intent();
        intent.setAction("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String fileName, String message) {
        // Error with a readable message and the file or uri it concerns.
        final Intent intent = new Intent();
        intent.setAction("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String fileName) {
        // Sent after a load of the current file or after a merge of another file into it.
        final Intent intent = new Intent();
        intent.setAction("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(final String fileName) {
        // Used for cancelled saves and cancelled loads alike; FILENAME tells which file.
        final Intent intent = new Intent();
        intent.setAction("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* Loads a previously saved cache file to merge it into the current cache */
    public final void loadAndMerge(final String fileName) {
        // fileName must not be null. The current file and names already marked not found are
        // skipped. MERGE_AND_DELETE makes the loader receiver call mergeCachedFile, not
        // setCurrentFile.
        if (fileName.length() > 0 && wasNotFound(this, fileName) == false && fileName.equals(currentFileName) == false) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME", fileName);
            intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
    /* Cache set and loading */
    public final void changeCurrentFile(final String fileName) {
        // fileName must not be null; an empty name is ignored.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) return;
                // For the first named file, the map built before any file was chosen is merged
                // into a registered map of that name, if one exists, so earlier changes are kept.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                // When leaving a named file, its map is saved under its own name first, and the
                // new file is set up without a merge.
                saveCurrent();
            }
            // Also reached when there is no map, as after onDestroy.
            setCurrentFile(fileName, false);
        }
    }
    final void loadFile(final String fileName) {
        // A null or empty name, or the name already loading, starts nothing. loadingFileName is
        // cleared by the loader receiver.
        if (fileName != null && fileName.length() > 0 && fileName.equals(loadingFileName) == false) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // A load started here for the pending file means the saver receiver need not start it
            // again.
            if (fileName.equals(pendingFileName)) pendingFileName = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binders hand the service itself to clients through ServiceBinderWrapper, so they can
        // call its public methods directly.
        return new ServiceBinderWrapper<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again after
        // all clients unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The channel id matches the one the
        // builder uses, and low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String name = getString(R.string.audio_manager_notification_channel);
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps a map created before onCreate unless it is null or the shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(cacheSize(), deleteCallback);
        cache.statusListener = statusRelay;
        // Each receiver listens only on LocalBroadcastManager, so only broadcasts sent inside this
        // process reach it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmezo.Baqarasudaysibedon.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elmezo.Baqarasudaysibedon.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elmezo.Baqarasudaysibedon.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also clears any stale saving name, so the first
                // save is not skipped.
                savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmezo.Baqarasudaysibedon.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elmezo.Baqarasudaysibedon.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elmezo.Baqarasudaysibedon.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elmezo.Baqarasudaysibedon.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Likewise clears any stale loading name, so the first load is not skipped.
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elmezo.Baqarasudaysibedon.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elmezo.Baqarasudaysibedon.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elmezo.Baqarasudaysibedon.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reads the action without a null check, so every start intent must carry one of the
        // actions below.
        final String action = intent.getAction();
        if (action.equals("com.elmezo.Baqarasudaysibedon.AudioCache.action.START")) {

        } else if (action.equals("com.elmezo.Baqarasudaysibedon.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
            final boolean onlyIfChanged = intent.getBooleanExtra("com.elmezo.Baqarasudaysibedon.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts; with it, only after a change that
            // came after the last save.
            if ((onlyIfChanged == false) || hasChanges()) saveCache(fileName);
        } else if (action.equals("com.elmezo.Baqarasudaysibedon.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
            loadFile(fileName);
        } else if (action.equals("com.elmezo.Baqarasudaysibedon.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.elmezo.Baqarasudaysibedon.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.elmezo.Baqarasudaysibedon.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY", false);
            final PendingIntent autoPlayAction = intent.getParcelableExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayAction);
        } else if (action.equals("com.elmezo.Baqarasudaysibedon.AudioCache.action.DELETE")) {
            // The delete action carries the uri to delete in FROM_URI.
            final String fileName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI");
            deleteCache(fileName);
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return Service.START_NOT_STICKY;
    };
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    };
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    };
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so broadcasts arriving later cannot touch the state
        // cleared below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Saves before the map is dropped, since startSaver needs the map and registers it by
        // name.
        saveIfChanged();
        if (cache != null) {
            // The map can stay in the static registry after the service is gone, so its callbacks
            // into this instance are detached.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    };
    /**
     * Applies downloader results to the current map when the download was started for the current
     * file, or when the current map already has an entry for the uri. Other results are ignored,
     * except DOWNLOADED, which goes to the updater for the file the download belongs to.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.AUDIO_CACHE_FILENAME");
            // The name comes from the AUDIO_CACHE_FILENAME extra set when the download started, so
            // a switch of current file since then makes this false.
            boolean isCurrentFileName = (audioCacheFilename != null && audioCacheFilename.equals(currentFileName));
            if ("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFileName || cache.hasEntry(fromUri))) {
                    final String toPath = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Marks the uri pending even when the download was started through another
                    // path, so the later end is matched with a release.
                    addPendingDownload(fromUri);
                    final Intent downloadIntent = new Intent();
                    downloadIntent.setAction("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.DOWNLOADING");
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadIntent);
                }
            }
            if ("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFileName || cache.hasEntry(fromUri)) {
                        final String toPath = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.TO_PATH");
                        // The file is marked available before the status changes, so listeners
                        // reacting to DOWNLOADED already see it as available.
                        cache.setAvailable(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent autoPlayAction = intent.getParcelableExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY_INTENT");
                            if (autoPlayAction != null) {
                                try {
                                    // A cancelled PendingIntent only means the play action is
                                    // skipped; the download is still recorded.
                                    autoPlayAction.send();
                                } catch (PendingIntent.CanceledException err) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would make isPending false.
                        // Example: a pending uri gives true, so its foreground request is released
                        // after the broadcast.
                        final boolean released = (isCurrentFileName || isPending(fromUri));
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (released) releaseForeground();
                    }
                    // Downloads for another cache file are recorded in that file by the updater
                    if (isCurrentFileName == false) {
                        // Here the download is recorded in its own cache file, even if the current
                        // map also has an entry and was updated above.
                        final String toPath = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.TO_PATH");
                        startUpdaterService(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFileName || cache.hasEntry(fromUri))) {
                    // Missing byte counts default to 0.
                    final long progress = intent.getLongExtra("com.elmezo.Baqarasudaysibedon.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.elmezo.Baqarasudaysibedon.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.TO_PATH");
                    String fileName = (toPath != null) ? fileNameOf(toPath) : "";
                    // The counts are cast to int for the progress bar, and the notification shows
                    // only the file name of the target path. With both counts 0 and not
                    // indeterminate, no bar is shown.
                    final Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFileName || cache.hasEntry(fromUri))) {
                    // The CANCELLED status reaches listeners through statusRelay; no separate
                    // broadcast is sent here.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentFileName || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        releaseForeground();
                    }
                }
            }
            if ("com.elmezo.Baqarasudaysibedon.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFileName || cache.hasEntry(fromUri))) {
                    // The downloader's message, when present, is forwarded with the uri; otherwise
                    // a generic error without a message is sent.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    final String errorMessage = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FROM_URI", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else broadcastError();
                    // Releases the foreground request only for downloads this service was
                    // counting.
                    if (isCurrentFileName || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        releaseForeground();
                    }
                }
            }
        }
    }
    /**
     * Handles the updater's reports on recording a download in a cache file that is not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elmezo.Baqarasudaysibedon.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY", false);
                    // Runs the play action the downloader's extras carried, once the updater has
                    // recorded the download.
                    if (autoPlay) {
                        final PendingIntent autoPlayAction = intent.getParcelableExtra("com.elmezo.Baqarasudaysibedon.extra.AUTOPLAY_INTENT");
                        if (autoPlayAction != null) {
                            try {
                                autoPlayAction.send();
                            } catch (PendingIntent.CanceledException err) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a pending uri also gives back
                    // its foreground request.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, toPath);
                        releaseForeground();
                    } else broadcastDownloaded(key, toPath);
                }
            } else if ("com.elmezo.Baqarasudaysibedon.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only frees the pending entry and its foreground
                // request; no broadcast is sent.
                final String key = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        releaseForeground();
                    }
                }
            } else if ("com.elmezo.Baqarasudaysibedon.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        releaseForeground();
                    }
                }
            }
        }
    }
    /**
     * Acts only on reports for the file being saved, so a late report for an earlier save is
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elmezo.Baqarasudaysibedon.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save time is stamped when the report arrives, and hasChanges then stays
                    // false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.elmezo.Baqarasudaysibedon.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Clearing the saving name lets a later save of the same file start.
                    AudioCacheService.this.savingFileName = "";
                    // A load waiting on this save starts now and its name is cleared.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.elmezo.Baqarasudaysibedon.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so hasChanges keeps its
                    // earlier result.
                    broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.elmezo.Baqarasudaysibedon.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save also leaves lastSaveTime unchanged.
                    broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles loader reports for merge loads started by loadAndMerge and for plain loads of the
     * current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elmezo.Baqarasudaysibedon.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.elmezo.Baqarasudaysibedon.extra.MERGE_AND_DELETE", false)) {
                        // The change is stamped only when the merge happened, so the merged map is
                        // saved later.
                        if (mergeCachedFile(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // loadingFileName is cleared only after this call. If no map is registered
                        // under the name, the loadFile call inside setCurrentFile sees the same
                        // name and starts no second load.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFileName)) pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.elmezo.Baqarasudaysibedon.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME");
                // Only a cancel for the file being loaded is reported.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.elmezo.Baqarasudaysibedon.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME");
                if (intent.getBooleanExtra("com.elmezo.Baqarasudaysibedon.extra.MERGE_AND_DELETE", false)) {
                    // A missing file for a merge is remembered, so loadAndMerge does not ask for
                    // it again; no error is broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.elmezo.Baqarasudaysibedon.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME");
                // Errors from merge loads are dropped; only a failed load of the file being loaded
                // is reported.
                if (intent.getBooleanExtra("com.elmezo.Baqarasudaysibedon.extra.MERGE_AND_DELETE", false) == false) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
