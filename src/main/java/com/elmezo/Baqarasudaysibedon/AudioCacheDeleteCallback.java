package com.elmezo.Baqarasudaysibedon;

/**
 * Passed to FileDeleteTask by mergeCachedFile when it removes a merged cache file.
 */
final class AudioCacheDeleteCallback implements FileDeleteTask.DeleteResultCallback {

    final AudioCacheService service;
    final String path;
    AudioCacheDeleteCallback(final AudioCacheService service, final String path) { this.service = service; this.path = path; }
    // The result of deleting a merged cache file is not used.
    @Override public final void onDeleteResult(final boolean deleted) {
    }
}
