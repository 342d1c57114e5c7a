/*
 * Drives Audio338076_PlaylistManager's intents on the test thread and reads back the local
 * broadcasts it sends and the status it persists, then checks Playlist's manual navigation and
 * shuffle on its own. Every request names the same json file, so LOAD, EXPAND and SAVE read and
 * write one file in the app's private storage. handle builds a new manager for each intent, calls
 * onHandleIntent synchronously, destroys it and drains the main looper so the receiver registered
 * in listen has collected the replies. The current playlist is static and shared by every manager,
 * so each test sets it before a request that needs one.
 */
package com.elmezo.Baqarasudaysibedon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager and the playlist rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of both the "action." requests and the "broadcast." replies; received cuts PREFIX
     * plus "broadcast." off each reply, so an action ending in "broadcast.ERROR" becomes "ERROR".
     */
    private static final String PREFIX = "com.elmezo.Baqarasudaysibedon.Audio338076.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the actions (no Audio338076 segment), so every key
     * here is built from EXTRA, never from PREFIX.
     */
    private static final String EXTRA = "com.elmezo.Baqarasudaysibedon.PlaylistManager.extra.";
    private static final String FILE = "Audio338076_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver; handle clears it, so it holds only the replies to
     * the latest intent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // The static playlist would otherwise carry over from the previous test and could let a
        // SAVE that expects no playlist succeed.
        Audio338076_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // An intent's categories must all be in the filter, so adding this one lets replies that
        // carry CATEGORY_DEFAULT match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Intent request(String action) {
        Intent intent = new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(),
            Audio338076_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    /** Runs the intent through a new manager as its worker thread does; returns "BROADCAST STATUS" of each broadcast. */
    private List<String> handle(Intent intent) {
        broadcasts.clear();
        ServiceController<Audio338076_PlaylistManager> controller =
            Robolectric.buildService(Audio338076_PlaylistManager.class, intent).create();
        // Called directly rather than through the service's worker thread, so the whole request
        // has been handled before destroy runs.
        controller.get().onHandleIntent(intent);
        controller.destroy();
        return received();
    }

    private List<String> received() {
        // LocalBroadcastManager.sendBroadcast delivers through a handler on the main looper, so
        // nothing reaches the receiver until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // A reply whose action ends in "broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND"
            // becomes "PLAYLIST_NOT_LOADED NOT_FOUND"; a reply with no STATUS is just its name.
            names.add(b.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private PlaylistManagerStatus savedStatus() {
        return Audio338076_PlaylistManager.readStatus(app);
    }

    /**
     * The four arrays are parallel by index: "a.mp3" is titled "A" and typed "asset", and the last
     * entry is a stream.
     */
    private static Playlist fourTracks() {
        Playlist.Expander expander = new Playlist.Expander("Audio338076/playlist_0", "Tracks");
        expander.description = "four";
        return expander.addTracks(new String[] {"a.mp3", "b.mp3", "http://127.0.0.1/c.mp3", "http://127.0.0.1/live"},
            new String[] {"A", "B", "C", "Live"}, new String[] {"", "", "", ""},
            new String[] {"asset", "asset", "url", "stream"}).build();
    }

    @Test
    public void managerLoadsExpandsSavesAndCancels() throws Exception {
        // Nothing has been saved yet in this test, so the first LOAD finds no file.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(request("LOAD")));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, savedStatus());

        // EXPAND, as the audio screen asks for it: an empty playlist first, then the track arrays.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio338076/playlist_0";
        // An empty playlist that already has the id; EXPAND fills it from the four resource arrays
        // below.
        Audio338076_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = request("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio338076_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio338076_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio338076_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio338076_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING the manager sends two replies, in this order, and persists
        // SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
        assertEquals(PlaylistManagerStatus.SAVED, savedStatus());
        Playlist expanded = Audio338076_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio338076_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[0], expanded.getItem(0).title);

        Audio338076_PlaylistManager.setCurrentPlaylist(null);
        // Clearing the static playlist makes LOAD read the file written just above, which is why
        // its status is FRESH.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(request("LOAD")));
        assertEquals(PlaylistManagerStatus.FRESH, savedStatus());
        assertEquals("Audio338076/playlist_0", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(Audio338076_PlaylistManager.getCurrentPlaylist().matches(expanded));

        // SAVE writes the current playlist; with none it fails.
        Audio338076_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist SAVE fails, and the reason arrives as the ERROR reply's STATUS.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), handle(request("SAVE")));

        // CANCEL is taken at once by onStartCommand: the load this manager then handles is cancelled.
        ServiceController<Audio338076_PlaylistManager> controller =
            Robolectric.buildService(Audio338076_PlaylistManager.class, request("CANCEL")).create().startCommand(0, 1);
        broadcasts.clear();
        // The LOAD goes to the same controller that already took CANCEL, not through handle, which
        // would build a new manager.
        controller.get().onHandleIntent(request("LOAD"));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), received());
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, savedStatus());
        controller.destroy();
    }

    @Test
    public void loadRefusesStaleOrFutureFilesUnlessAnyAgeIsAccepted() throws Exception {
        Audio338076_PlaylistManager.setCurrentPlaylist(fourTracks());
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(request("SAVE")));
        java.io.File file = app.getFileStreamPath(FILE);
        // The saved JSON is read back so that only its savedTimeMillis field can be rewritten
        // below.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // One day plus one minute ago is just past the one-day default, and -60000 dates the save
        // a minute in the future; both must come back STALE.
        for (long savedAgo : new long[] {86400000L + 60000L, -60000L}) {
            json.put("savedTimeMillis", System.currentTimeMillis() - savedAgo);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // No max-age extra: the one-day default applies.
            Intent load = request("LOAD");
            // Makes sure the LOAD carries no max age, so the default is the one being tested.
            load.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(load));
            // The intent loadIntent builds loads the very file the plain LOAD refused, and the
            // status switches to FRESH.
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(Audio338076_PlaylistManager.loadIntent(app, FILE)));
            assertEquals(PlaylistManagerStatus.FRESH, savedStatus());
        }
    }

    /** The service's completion test covers AUTOMATIC advances; a MANUAL one always moves on and wraps round. */
    @Test
    public void manualNextAndPreviousWrapRoundInPlayOrder() {
        Playlist p = fourTracks();
        // Index 3 is the last of four tracks, so a manual next wraps to 0 and previous from 0
        // wraps back to 3.
        p.setCurrentIndex(3);
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(3, p.previous());
        // Repeating one track does not hold a MANUAL next on the same track.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));

        // The shuffle order starts at the current track.
        p.shuffleMode = Playlist.Mode.SHUFFLE;
        // The current index is 0 here, so the new order starts with 0 and holds each of the four
        // indexes once.
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        assertEquals(0, (int) order.get(0));
        List<Integer> sorted = new ArrayList<>(order);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted);
        // From the first place in the shuffle order, previous wraps to its last entry; next from
        // there wraps to order.get(0), which is 0, and then moves to order.get(1).
        assertEquals((int) order.get(3), p.previous());
        assertEquals(0, p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals((int) order.get(1), p.next(Playlist.AdvanceMode.MANUAL));
    }
}
