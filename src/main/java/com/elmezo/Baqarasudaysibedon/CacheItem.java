/*
 * Keeps the state of one audio cache entry in public fields, with a status enum whose constants
 * each carry a string resource for their label. The copy constructor copies all six fields, so
 * later changes to the copy leave the source untouched. empty() and the no-argument constructor
 * give empty strings, status NONE, cached false and position 0.
 */
package com.elmezo.Baqarasudaysibedon;

import android.content.Context;

/**
 * One entry of an AudioCacheMap. fileName is the entry's key, the uri of the remote file, as
 * AudioCacheService names it; path is where its download is kept and tempPath where it is written
 * while it downloads. position is the saved play position in milliseconds.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        READY(R.string.cache_status_ready),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        /**
         * A string resource id, turned into text only in getLabel, so the label comes in the
         * language of the Context passed.
         */
        private final int labelId;

        CacheStatus(final int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(final Context context) {
            return context.getString(labelId);
        }
    }

    public String fileName = "";
    public String path = "";
    public String tempPath = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    public int position;

    CacheItem() {
    }

    CacheItem(final CacheItem other) {
        fileName = other.fileName;
        path = other.path;
        tempPath = other.tempPath;
        cached = other.cached;
        status = other.status;
        position = other.position;
    }

    /**
     * Returns a new entry on every call, so one caller's changes never reach another's.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
