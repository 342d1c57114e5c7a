/*
 * Runs as a foreground IntentService that writes one registered cache map to disk per request and
 * reports the outcome by local broadcast, echoing FILENAME. It reads and merges nothing: it writes
 * whatever map AudioCacheService.findCache returns when the request is handled, so changes made to
 * that map while the request waits are included. AudioCacheUpdater shares startSavingForeground,
 * and each service passes its own notification id.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCache) to the app's file of
 * that name, and replies SAVED, CANCELLED when no map is registered under the name, or ERROR.
 * Started with startForegroundService, so every start goes to the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a service that writes a cache file in the foreground, its notification under id. */
    static void startSavingForeground(final Service service, final int id) {
        // The notification uses channel id audio_cache and is ongoing, so it cannot be swiped away
        // while the work runs.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Going to the foreground before IntentService queues the start meets
        // startForegroundService's requirement for every start, including ones that wait behind a
        // request already running.
        startSavingForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME");
        final Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME", fileName);
        final AudioCacheMap cache = AudioCacheService.findCache(fileName);
        // A null map means no map is registered under the name, so nothing is written.
        if (cache == null) {
            reply.setAction("com.elmezo.Baqarasudaysibedon.AudioCacheSaver.broadcast.CANCELLED");
        } else {
            try {
                cache.writeFile(this, fileName);
                reply.setAction("com.elmezo.Baqarasudaysibedon.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException | JSONException e) {
                reply.setAction("com.elmezo.Baqarasudaysibedon.AudioCacheSaver.broadcast.ERROR");
                reply.putExtra("com.elmezo.Baqarasudaysibedon.extra.ERROR_MESSAGE", e.toString());
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
