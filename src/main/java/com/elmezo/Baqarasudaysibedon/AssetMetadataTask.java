/*
 * Runs through MetadataTask off the main thread: it points a MediaMetadataRetriever at the part of
 * the package that holds the asset and hands the retriever to readTags, whose result becomes the
 * task's result.
 */
package com.elmezo.Baqarasudaysibedon;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the assets, executed with the asset's descriptor, which it
 * closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoListeners.FileInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor fd = descriptors[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length are needed because an asset descriptor covers only a slice of
            // a larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Media that cannot be read gives null instead of failing the task; the finally block
            // still closes the descriptor.
            return null;
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
            }
        }
    }
}
