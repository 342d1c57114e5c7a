/*
 * Handles only the SET_DOWNLOADED action, one request at a time on the IntentService worker, and
 * runs in the foreground like AudioCacheSaver. It marks one key as downloaded in a named cache
 * map, using the map live in AudioCacheService if there is one, else the saved file, else a new
 * empty map, and then writes the result back. The reply carries every extra of the request, so a
 * receiver gets KEY, PATH and the rest without keeping state of its own. Any other action, or a
 * null intent, gets no reply.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one: in its registered map when it has one, else in the saved file (a
 * new one when there is none), and writes the file. Replies SAVED, CANCELLED when the download is
 * no longer at PATH, or ERROR, handing back the request's extras (KEY, PATH, AUTOPLAY, ...).
 * Started with startForegroundService, so every start goes to the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AudioCacheSaver.startSavingForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || !"com.elmezo.Baqarasudaysibedon.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        final String fileName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.KEY");
        final String path = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.PATH");
        final Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        // The download is checked on disk first; if no file is at PATH, the cache is left
        // unchanged.
        if (path == null || !new File(path).exists()) {
            reply.setAction("com.elmezo.Baqarasudaysibedon.AudioCacheUpdater.broadcast.CANCELLED");
        } else {
            try {
                AudioCacheMap cache = AudioCacheService.findCache(fileName);
                if (cache == null) {
                    try {
                        // A saved file with an unknown status name makes readFile throw
                        // IllegalArgumentException, which is caught below as ERROR.
                        cache = AudioCacheMap.readFile(this, fileName);
                    } catch (FileNotFoundException e) {
                        // The new map has no listener or delete callback, and its capacity comes
                        // from AudioCacheService.cacheSize.
                        cache = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                    }
                }
                // Each setter reports to the map's status listener, so when the registered map is
                // used, its own listener hears of the change; a null or empty key changes nothing,
                // but the file is still written and SAVED replied.
                cache.setAvailable(key, true);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // writeFile's class lock also covers AudioCacheSaver's writes, so two writes of
                // the same file never interleave.
                cache.writeFile(this, fileName);
                reply.setAction("com.elmezo.Baqarasudaysibedon.AudioCacheUpdater.broadcast.SAVED");
            } catch (IOException | JSONException | IllegalArgumentException e) {
                reply.setAction("com.elmezo.Baqarasudaysibedon.AudioCacheUpdater.broadcast.ERROR");
                reply.putExtra("com.elmezo.Baqarasudaysibedon.extra.ERROR_MESSAGE", e.toString());
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
