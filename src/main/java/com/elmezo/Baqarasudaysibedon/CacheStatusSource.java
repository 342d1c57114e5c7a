/*
 * Lets a caller read, by key, a uri's saved progress and its cache status, and lets a
 * StatusListener be told of each status change with the key and the new status.
 */
package com.elmezo.Baqarasudaysibedon;

/**
 * Where the cache status and saved play position of a uri can be read (AudioCacheService).
 */
public interface CacheStatusSource {

    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
