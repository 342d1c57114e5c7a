/*
 * Holds one parsed status line of a stream server as public read-only numbers plus a title behind
 * a getter. StreamMetadataTask builds it from the server's status page, and one shared instance
 * with every number zero and an empty title stands for an unknown status.
 */
package com.elmezo.Baqarasudaysibedon;

/**
 * A SHOUTCAST server's status, as its 7.html page gives it.
 */
public class StreamMetadata {
    /**
     * This is shared by every failure path, and empty() hands back this same object each time, so
     * callers can compare against it by reference.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** Nonzero while the server has a source, i.e. is on air. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * The parameters follow the order of the server's line (current, status, peak, max, unique,
     * bitrate, title), not the order of the fields, so positional arguments must follow that line.
     */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The title the stream plays now; "" when the server gives none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one status that stands for "unknown": the stream gave none. */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
