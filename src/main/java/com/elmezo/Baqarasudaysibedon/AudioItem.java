/*
 * Describes one track and travels between components as a Parcelable. Type decides how the uri is
 * read and is looked up from the track-type strings of the resource arrays. The predicate methods
 * let callers choose how to play or cache a track without switching on Type themselves. Only type,
 * uri and title make two items the same track, through isSameAs and areSame.
 */
package com.elmezo.Baqarasudaysibedon;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is played from (uri and type) and what is shown of it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. Each type has the track-type string that the track-type resource
     * arrays use for it (case is ignored).
     */
    public enum Type {
        /** A file under the playlist's asset folder; the uri is its name there. */
        ASSET("asset"),
        /** A raw resource; the uri is its resource name. */
        RESOURCE("resource"),
        /** A file on the device; the uri is its path. */
        LOCAL_FILE("file"),
        /** A file on a server, played from the audio cache when downloaded, else streamed. */
        REMOTE_FILE("url"),
        /** A live stream (a SHOUTCAST server, for instance); never cached. */
        LIVE_STREAM("stream"),
        /** A podcast's RSS feed; Playlist.Expander expands it into the feed's episodes. */
        PODCAST_FEED("podcast");

        /**
         * Compared without regard to case against the trimmed input.
         */
        final String trackType;

        Type(String trackType) {
            this.trackType = trackType;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** True for an entry that stands for other tracks (see Playlist.Expander). */
        public boolean isExpandable() {
            return this == PODCAST_FEED;
        }

        /** The type of a track-type string of the resource arrays; any other is an asset. */
        static Type fromTrackType(String trackType) {
            if (trackType != null) {
                for (Type type : values()) {
                    // For example, " URL " trims to "URL", which matches "url" and gives
                    // REMOTE_FILE.
                    if (type.trackType.equalsIgnoreCase(trackType.trim())) {
                        return type;
                    }
                }
            }
            // Null or unmatched strings such as "video" fall back to ASSET.
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String pubDate;
    /** Length in seconds; 0 when not known. */
    public int duration;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; changing one side
        // without the other shifts every later field.
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
        // The type travels as its constant name; valueOf throws IllegalArgumentException for a
        // name that is not in Type.
        type = Type.valueOf(in.readString());
    }

    /** An item that stands for no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    /** True when both are null or both stand for the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers both being null and both being the same object; a null a with a non-null b
        // gives false.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** Same track: same type, uri and title. */
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album, year, pubDate and duration play no part, so an item whose
        // metadata was edited still counts as the same track.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
            && TextUtils.equals(title, other.title);
    }

    /** Played over the network. */
    public boolean isOnline() {
        // Depends only on type, so a REMOTE_FILE whose uri is not http is online but not
        // cacheable.
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    /** Its uri is one the audio cache can download (http or https). */
    public boolean isCacheable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemoteFile() {
        return type == Type.REMOTE_FILE;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isResource() {
        return type == Type.RESOURCE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeInt(duration);
        // type must be set before parcelling, because its name is written.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
