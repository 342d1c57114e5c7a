/*
 * Holds a screen's tracks with a current index and walks them in play order: 0, 1, 2, … or a
 * shuffle order that puts the current track first and is remade whenever its size stops matching
 * the track list. next() and previous() apply the wrap and repeat rules to that order. Builder
 * fills a playlist from four parallel resource arrays. Expander does the same but replaces podcast
 * feed entries with their episodes fetched over HTTP, under a volatile state another thread may
 * cancel. FileHandler saves and restores the whole playlist, shuffle order and current index
 * included, as one JSON file in app-private storage.
 */
package com.elmezo.Baqarasudaysibedon;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a player screen, with the current track and the order in which they play.
 *
 * <p>The id has the form "screen/playlist" (e.g. "Audio338076/playlist_0"): the screen's name is
 * the playlist's activity name and the asset folder of its asset tracks.
 */
public class Playlist {

    /**
     * Picks which order next() and previous() walk: 0, 1, 2, … or shuffleOrder.
     */
    public enum Mode { SEQUENTIAL, SHUFFLE }

    /**
     * Repeat changes only AUTOMATIC advances in next(); previous() and MANUAL advances ignore it.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { AUTOMATIC }

    /** Why the playlist moves on: the user asked for the next track, or the current one has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Static, so one generator serves every playlist's shuffle(); prepare() replaces it for all of
     * them.
     */
    private static Random random = new Random();

    public String id;
    public String name;
    public String description;
    public String language;
    public String author;
    public String version;
    /** Asset folder of the asset tracks; empty for the assets' top level. */
    public String folder;
    /**
     * playOrder() rebuilds shuffleOrder only when its size differs from this list's, so a change
     * that keeps the size keeps the old order.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** Track indexes in the order they play in shuffle mode. */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Mode shuffleMode = Mode.SEQUENTIAL;
    /**
     * Not written by FileHandler, so a restored playlist starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public Type type = Type.AUTOMATIC;
    public String activityClassName;
    public String activityName;
    /**
     * -1 means none. setCurrentIndex stores any value, and getCurrentItem gives null for one that
     * is out of range.
     */
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // For "Audio338076/playlist_0" the slash is at index 11 and activityName becomes
        // "Audio338076"; a null id, or one without a slash, gives "".
        int slash = id != null ? id.indexOf('/') : -1;
        activityName = slash >= 0 ? id.substring(0, slash) : "";
        folder = activityName;
    }

    /** Starts a new shuffle sequence: later calls of shuffle() draw from a freshly seeded generator. */
    public static void prepare() {
        // An existing shuffleOrder stays as it is until shuffle() runs again.
        random = new Random();
    }

    /** True when an entry of the track arrays stands for other tracks, so the playlist must be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array; an expandable type with an empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromTrackType(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The entry at index i of the four track arrays. */
    static AudioItem toItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // All four arrays must reach index i, or ArrayIndexOutOfBoundsException is thrown.
        return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromTrackType(types[i]));
    }

    public int size() {
        return items.size();
    }

    /** The item at index i, or null when there is none. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrent(int i) {
        // -1 and any index out of range are never current.
        return isValidIndex(i) && i == currentIndex;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins; -1 when no item is the same.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first item
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), whatever its tracks and state. */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matches(Object o) {
        if (this == o) {
            return true;
        }
        // The cheap checks come first (type, id and size), then the tracks one by one with
        // AudioItem.areSame.
        if (!(o instanceof Playlist) || !isSameAs((Playlist) o) || ((Playlist) o).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), ((Playlist) o).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new shuffle order; the current track, if any, comes first. */
    public void shuffle() {
        // The current index is left out before shuffling. With 4 tracks and current 2, {0, 1, 3}
        // may become {3, 0, 1} and then {2, 3, 0, 1}. With no valid current track, all indexes are
        // shuffled and none is put first.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        // Uses the shared generator, so prepare() decides the sequence that follows.
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /** The indexes in play order: the shuffle order in shuffle mode (made anew when it does not fit), else 0, 1, … */
    private List<Integer> playOrder() {
        if (shuffleMode == Mode.SHUFFLE) {
            // A missing order, or one whose size no longer matches the track count, is made anew;
            // a same-size order is used as it is.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A new list on every call in sequential mode.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of the order a
     * MANUAL advance wraps round; an AUTOMATIC one wraps only with repeat ALL_TRACKS and otherwise
     * returns -1, leaving the current track as it is. With repeat ONE_TRACK an AUTOMATIC advance
     * stays on the current track.
     */
    public int next(AdvanceMode advanceMode) {
        if (items.isEmpty()) {
            return -1;
        }
        // With ONE_TRACK, an AUTOMATIC advance returns the current index unmoved; with no valid
        // current track it goes on to the normal advance.
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when the current index is not in the order (-1 included), so the
        // advance starts at position 0.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Returning -1 here keeps currentIndex. For example, with 3 sequential tracks and
            // current 2, position 3 equals the size: an AUTOMATIC advance with repeat OFF stops,
            // while any other wraps to track 0.
            if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        // With shuffle order {2, 3, 0, 1} and current 3, position is 2 and the new current track
        // is 0.
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order (from the first, to the last) and returns its index. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With 3 sequential tracks and current 0 this gives -1, which wraps to 2; a current index
        // not in the order gives -2 and also lands on the last.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Builds a playlist, e.g. from the track resource arrays of a screen. */
    public static class Builder {
        /**
         * May stay null; the playlist then has an empty activityName and folder.
         */
        public String id;
        public Type type = Type.AUTOMATIC;
        public Mode shuffleMode = Mode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        /** The playlist is named after the screen (its title) that builds it. */
        public Builder(Context context) {
            // Any other Context leaves the name null.
            name = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
        }

        /** Adds a track for each entry of the four track arrays (files, titles, descriptions, types). */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets the count; the other three must be at least as long.
            for (int i = 0; i < files.length; i++) {
                items.add(toItem(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            // Copied into the playlist's own list, so later Builder calls leave a built playlist
            // as it is; the AudioItem objects themselves are shared.
            playlist.items.addAll(items);
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            return playlist;
        }
    }

    /** Reads a playlist from, or writes one to, a JSON file in the app's files directory. */
    public static class FileHandler {

        /**
         * Shared with Expander, which uses the same states for its work.
         */
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile so that CANCELLED, set from another thread straight into this public field, is
         * seen by the worker's next check.
         */
        public volatile State state = State.PENDING;
        /** When the file read or written was saved (System.currentTimeMillis()). */
        public long savedTimeMillis;
        private Playlist playlist;
        /**
         * Set by readFile; createPlaylist uses it, so it must be called after a readFile that
         * finished.
         */
        private JSONObject json;

        /** A handler to read a playlist. */
        public FileHandler() {
        }

        /** A handler to write the playlist. */
        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and the time it was saved; createPlaylist then makes the playlist of it. */
        public void readFile(Context context, String name) throws IOException {
            state = State.RUNNING;
            try {
                // openFileInput throws FileNotFoundException when there is no such file.
                InputStream in = context.openFileInput(name);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked after each read, so a cancel stops the copy before
                    // the chunk just read is kept.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        data.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Returning here skips the parse and finish(), so state stays CANCELLED and json
                // keeps its earlier value.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(data.toString("UTF-8"));
                // A file without savedTimeMillis fails with a JSONException, so the read counts as
                // FAILED.
                savedTimeMillis = json.getLong("savedTimeMillis");
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                // Both kinds of failure reach the caller as IOException, with a JSON error as its
                // cause, and state is already FAILED.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /** The playlist of the file read. */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                // The id is required. The constructor derives activityName and folder from it, but
                // the stored values set below replace them.
                Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
                playlist.description = json.optString("description", null);
                playlist.language = json.optString("language", null);
                playlist.author = json.optString("author", null);
                playlist.version = json.optString("version", null);
                // A missing folder or activityName becomes "" here, not the screen name the id
                // would give.
                playlist.folder = json.optString("folder", "");
                playlist.activityClassName = json.optString("activityClassName", null);
                playlist.activityName = json.optString("activityName", "");
                // An unknown constant name makes valueOf throw IllegalArgumentException, which is
                // caught below with the JSON errors.
                playlist.type = Type.valueOf(json.getString("type"));
                playlist.shuffleMode = Mode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Taken as stored; an index out of range makes getCurrentItem return null.
                playlist.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemJson = items.getJSONObject(i);
                    AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
                        itemJson.optString("description", null), AudioItem.Type.valueOf(itemJson.getString("type")));
                    item.artist = itemJson.optString("artist", null);
                    item.album = itemJson.optString("album", null);
                    item.year = itemJson.optString("year", null);
                    item.pubDate = itemJson.optString("pubDate", null);
                    // optInt gives 0 when duration is absent.
                    item.duration = itemJson.optInt("duration");
                    playlist.items.add(item);
                }
                // Absent in files saved without a shuffle order; playOrder() then makes one when
                // shuffle mode needs it.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    playlist.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        // Taken as stored; playOrder() compares only the list's size with the
                        // track count.
                        playlist.shuffleOrder.add(order.getInt(i));
                    }
                }
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist, with the time of saving. */
        public void writeFile(Context context, String name) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // Set before the write, so it holds the time the JSON was built even when the
                // write then fails.
                savedTimeMillis = System.currentTimeMillis();
                json.put("savedTimeMillis", savedTimeMillis);
                json.put("id", playlist.id);
                // JSONObject.put with a null value removes the key, so a null name, description
                // and so on are absent from the file and read back as null by optString.
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("language", playlist.language);
                json.put("author", playlist.author);
                json.put("version", playlist.version);
                json.put("folder", playlist.folder);
                json.put("activityClassName", playlist.activityClassName);
                json.put("activityName", playlist.activityName);
                json.put("type", playlist.type.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("pubDate", item.pubDate);
                    itemJson.put("duration", item.duration);
                    itemJson.put("type", item.type.name());
                    items.put(itemJson);
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // MODE_PRIVATE truncates an existing file of that name in the app's private files
                // directory, so each save replaces the last one.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    // UTF-8, as readFile decodes it.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /** A cancel that came during the work wins over finishing. */
        private void finish() {
            // For example, a state set to CANCELLED from another thread while writeFile ran stays
            // CANCELLED, even though the file was written.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Builds a playlist from a screen's track arrays, expanding each expandable entry into the
     * tracks it stands for (see expandEntry).
     */
    public static class Expander {
        public String description;
        public String language;
        public String author;
        public String version;
        private final String id;
        private final String name;
        /**
         * Filled in order by expandEntry and copied by build().
         */
        final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the loops in addTracks and
         * expandEntry.
         */
        private volatile FileHandler.State state = FileHandler.State.PENDING;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four track arrays (files, titles, descriptions, types). */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Every call sets RUNNING, replacing whatever state was there, CANCELLED included;
            // only a cancel() made during the work stops it. Tracks are appended to those of
            // earlier calls.
            state = FileHandler.State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                try {
                    expandEntry(toItem(files, titles, descriptions, types, i));
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure after a cancel keeps CANCELLED. Either way build() returns null,
                    // and the tracks added so far stay in items.
                    if (!isCancelled()) {
                        state = FileHandler.State.FAILED;
                    }
                    return this;
                }
            }
            // A loop left by a cancel keeps CANCELLED; only an uncancelled full pass becomes
            // FINISHED.
            if (state == FileHandler.State.RUNNING) {
                state = FileHandler.State.FINISHED;
            }
            return this;
        }

        /** Adds the tracks that one entry of the track arrays stands for: itself, unless it is expandable. */
        void expandEntry(AudioItem entry) throws IOException {
            // Only PODCAST_FEED entries are expanded here; every other type is added unchanged.
            switch (entry.type) {
                case PODCAST_FEED: {
                    // The feed (entry.uri) is expanded into its episodes: each RSS 2.0 item with an
                    // enclosure becomes a remote file (title, description, enclosure url, pubDate,
                    // itunes:duration, author).
                    HttpURLConnection connection =
                        (HttpURLConnection) new URL(entry.uri).openConnection();
                    // getInputStream sends the request and throws an IOException for a status of
                    // 400 or more, which fails addTracks.
                    try (InputStream in = connection.getInputStream()) {
                        XmlPullParser parser = Xml.newPullParser();
                        // With namespaces on, itunes:duration arrives as the name "duration" with
                        // its own namespace, while the code takes tags with the empty namespace as
                        // plain RSS.
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                        // A null encoding lets the parser take it from the XML declaration.
                        parser.setInput(in, null);
                        AudioItem episode = null;
                        StringBuilder text = new StringBuilder();
                        int event = parser.getEventType();
                        while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                            String tag = parser.getName();
                            boolean rss = "".equals(parser.getNamespace());
                            if (event == XmlPullParser.START_TAG) {
                                // Text is reset at every start tag, so an element keeps only what
                                // follows its last child's start:
                                // <description>a<b>x</b>y</description> gives "xy".
                                text.setLength(0);
                                if (rss && "item".equals(tag)) {
                                    // Starts with an empty uri; an item with no enclosure url
                                    // keeps it empty and is dropped at its end tag.
                                    episode = new AudioItem("", "", null, AudioItem.Type.REMOTE_FILE);
                                } else if (episode != null && rss && "enclosure".equals(tag)) {
                                    episode.uri = parser.getAttributeValue(null, "url");
                                }
                            } else if (event == XmlPullParser.TEXT) {
                                text.append(parser.getText());
                            } else if (event == XmlPullParser.END_TAG && episode != null) {
                                String value = text.toString().trim();
                                if (rss && "item".equals(tag)) {
                                    if (!TextUtils.isEmpty(episode.uri)) {
                                        items.add(episode);
                                    }
                                    episode = null;
                                } else if (rss && "title".equals(tag)) {
                                    episode.title = value;
                                } else if (rss && "description".equals(tag)) {
                                    episode.description = value;
                                } else if (rss && "pubDate".equals(tag)) {
                                    episode.pubDate = value;
                                } else if ("author".equals(tag)) {
                                    episode.artist = value;
                                } else if (!rss && "duration".equals(tag)) {
                                    // Seconds, MM:SS or HH:MM:SS
                                    int seconds = 0;
                                    try {
                                        // Each part first multiplies the total by 60: "1:02:03"
                                        // gives 3723, "12:30" gives 750 and "45" gives 45.
                                        for (String part : value.split(":")) {
                                            seconds = seconds * 60 + Integer.parseInt(part.trim());
                                        }
                                    } catch (NumberFormatException e) {
                                        // Any part that is not a number, as in "1:xx", makes the
                                        // duration 0.
                                        seconds = 0;
                                    }
                                    episode.duration = seconds;
                                }
                            }
                            // A cancel is seen before the next event; the episodes added so far
                            // stay, but build() returns null.
                            event = parser.next();
                        }
                    } catch (XmlPullParserException e) {
                        // Malformed XML fails addTracks like a network error.
                        throw new IOException(e);
                    } finally {
                        // Runs after try-with-resources has closed the stream, on success and
                        // failure alike.
                        connection.disconnect();
                    }
                    break;
                }
                default:
                    items.add(entry);
                    break;
            }
        }

        /** The expanded playlist; null when the expansion failed or was cancelled. */
        public Playlist build() {
            // PENDING, RUNNING, CANCELLED and FAILED all give null.
            if (state != FileHandler.State.FINISHED) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.language = language;
            playlist.author = author;
            playlist.version = version;
            // activityClassName stays null and the modes keep their defaults, SEQUENTIAL and OFF.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            // May be called from any thread; the work stops at its next check.
            state = FileHandler.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == FileHandler.State.CANCELLED;
        }

        public boolean isPending() {
            return state == FileHandler.State.PENDING;
        }

        public boolean isRunning() {
            return state == FileHandler.State.RUNNING;
        }
    }
}
