/*
 * Runs off the main thread and loads one uri into a MediaMetadataRetriever, then hands it to the
 * inherited readTags. Any failure to open or read the source gives null instead of an exception.
 */
package com.elmezo.Baqarasudaysibedon;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset, executed with its uri: an http(s) file is read
 * over the network, anything else as a local path.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(TrackInfoListeners.FileInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        // Only the first argument is read; any further uris are ignored.
        String uri = uris[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The header-map overload is the one that accepts network uris; the empty map adds
                // no request headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
