/*
 * Runs on the IntentService worker thread, one request at a time. It reads a saved cache map,
 * makes it known to AudioCacheService and tells local broadcast receivers the outcome. Every reply
 * carries FILENAME and MERGE_AND_DELETE back, so a receiver knows which request it answers. Only
 * the success path moves to the main thread; failures are broadcast from the worker.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, registers the map under that name with
 * AudioCacheService.registerCache and replies LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read. MERGE_AND_DELETE is handed back with the reply.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME");
        final Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.elmezo.Baqarasudaysibedon.extra.FILENAME", fileName);
        reply.putExtra("com.elmezo.Baqarasudaysibedon.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elmezo.Baqarasudaysibedon.extra.MERGE_AND_DELETE", false));
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        try {
            final AudioCacheMap cache = AudioCacheMap.readFile(this, fileName);
            reply.setAction("com.elmezo.Baqarasudaysibedon.AudioCacheLoader.broadcast.LOADED");
            // The map is registered on the main thread and LOADED delivered at once after it, so
            // the service handles each LOADED with its own map registered: a merge handled in
            // between would otherwise register the merged map under the same name.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AudioCacheService.registerCache(fileName, cache);
                    broadcastManager.sendBroadcastSync(reply);
                }
            });
            // Returning here skips the asynchronous broadcast below, because the posted runnable
            // sends the reply instead.
            return;
        } catch (FileNotFoundException e) {
            reply.setAction("com.elmezo.Baqarasudaysibedon.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            reply.setAction("com.elmezo.Baqarasudaysibedon.AudioCacheLoader.broadcast.ERROR");
            reply.putExtra("com.elmezo.Baqarasudaysibedon.extra.ERROR_MESSAGE", e.toString());
        }
        broadcastManager.sendBroadcast(reply);
    }
}
