/*
 * Forwards AsyncTask's main-thread callbacks to a TrackInfoListeners.TaskListener: preExecute
 * before the background work, postExecute with its result, and, on a cancel, doCancel for
 * file-info listeners only. Subclasses supply doInBackground. readTags is their shared way to take
 * four tags from a retriever whose source is already set.
 */
package com.elmezo.Baqarasudaysibedon;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info fetch off the main thread, cancellable through cancel(). File fetches give the
 * track's tags as a String array {title, artist, album, year} (an entry is null when the file has
 * no such tag; the whole result is null when the file cannot be read).
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Integer, Object> {
    /**
     * Required: the callbacks use it with no null check, so a null listener fails on the main
     * thread.
     */
    private final TrackInfoListeners.TaskListener listener;

    MetadataTask(TrackInfoListeners.TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.preExecute();
    }

    @Override
    protected void onPostExecute(Object result) {
        // AsyncTask calls onCancelled instead of this after cancel(), so a listener gets either
        // postExecute or the cancel path, never both.
        listener.postExecute(result);
    }

    /** Only the file fetches' listeners hear of a cancel. */
    @Override
    protected void onCancelled() {
        if (listener instanceof TrackInfoListeners.FileInfoListener) {
            ((TrackInfoListeners.FileInfoListener) listener).doCancel();
        }
    }

    /** Reads the tags once the retriever's source is set, then releases the retriever. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            // extractMetadata gives null for an absent tag, leaving null in that slot of the
            // array.
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            try {
                // Released in finally, so the retriever is freed even when extraction throws.
                retriever.release();
            } catch (IOException e) {
                // The tags are read by then.
            }
        }
    }
}
