/*
 * Groups the callback interfaces of the metadata fetches. Every method is an empty default, so a
 * screen overrides only what it needs. postExecute takes Object because the two kinds of task
 * deliver different result types.
 */
package com.elmezo.Baqarasudaysibedon;

/**
 * Callbacks of the track info fetches, each called on the main thread.
 */
public final class TrackInfoListeners {
    /** What both fetches report; empty by default, so the screen need not implement them. */
    public interface TaskListener {
        default void preExecute() {
        }

        default void postExecute(Object result) {
        }
    }

    /**
     * Of AssetMetadataTask and RemoteMetadataTask; postExecute gets MetadataTask's tags, doCancel
     * follows a cancel(). The tag reads report no progress, so doProgress is not called.
     */
    public interface FileInfoListener extends TaskListener {
        default void doProgress(int progress) {
        }

        default void doCancel() {
        }
    }

    /** Of StreamMetadataTask; postExecute gets a StreamMetadata. */
    public interface StreamInfoListener extends TaskListener {
    }
}
