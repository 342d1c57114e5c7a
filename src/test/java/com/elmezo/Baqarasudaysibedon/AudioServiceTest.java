/*
 * Drives AudioService and SoundboardService under Robolectric. ShadowMediaPlayer plays each
 * registered data source for a fixed length, so idling the main looper for N ms advances playback
 * by N ms. bind creates a service, takes the instance from its binder and gives it a playlist.
 * send delivers one command straight to onStartCommand, idles the looper and returns the
 * broadcasts that arrived, and playFor lets time pass. The receiver set up in listen turns each
 * broadcast into a short string such as "Playing t1" or "TRACK 1", or an integer for positions, so
 * tests compare whole event sequences. Every controller created is destroyed after each test.
 */
package com.elmezo.Baqarasudaysibedon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService and SoundboardService. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.elmezo.Baqarasudaysibedon.audio.action.";
    private static final String BOARD = "com.elmezo.Baqarasudaysibedon.soundboard.action.";
    private static final String EXTRA = "com.elmezo.Baqarasudaysibedon.extra.";
    private static final String BROADCAST = "com.elmezo.Baqarasudaysibedon.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * State, track and error events since the last send or playFor, in order; positions holds the
     * SEEK_POSITION values.
     */
    private final List<String> received = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        // The broadcast manager is an app-wide singleton: receivers that screens of earlier tests
        // left registered would otherwise answer these broadcasts too.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulls the static singleton, so getInstance below builds a new manager with no receivers.
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR", "POSITION_CHANGED"}) {
            filter.addAction(BROADCAST + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, leaving a bare name such as STATE_CHANGED.
                String name = intent.getAction().substring(BROADCAST.length());
                if (name.equals("STATE_CHANGED")) {
                    AudioItem item = intent.getParcelableExtra(EXTRA + "CURRENT_ITEM");
                    // State plus the current item's title, e.g. "Playing t1".
                    received.add(intent.getStringExtra(EXTRA + "STATE") + " " + item.title);
                } else if (name.equals("POSITION_CHANGED")) {
                    positions.add(intent.getIntExtra(EXTRA + "SEEK_POSITION", -1));
                } else if (name.equals("TRACK_CHANGED")) {
                    received.add("TRACK " + intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
                } else {
                    // Anything left is ERROR, the only other action in the filter.
                    received.add("ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    @After
    public void destroy() {
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
    }

    /** A playlist of local files t0…, each 5 s long for the shadowed MediaPlayer. */
    private static Playlist playlist(String id, int size) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = id;
        Playlist playlist = builder.build();
        for (int i = 0; i < size; i++) {
            String path = "/sdcard/" + id + i + ".mp3";
            // MediaInfo(5000, 0) gives each path a 5000 ms duration and no preparation delay, so
            // prepare completes on the next idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
            // Items go straight into playlist.items after build; titles are t0, t1 … and paths
            // look like /sdcard/<id>0.mp3.
            playlist.items.add(new AudioItem(path, "t" + i, "", AudioItem.Type.LOCAL_FILE));
        }
        return playlist;
    }

    /** Starts the service as the screens do: bound (the binder hands it over), then sent intents. */
    private <T extends AudioService> T bind(Class<T> type, Playlist playlist) {
        // Only create runs; onBind is then called by hand with a START intent, as the screens
        // bind.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        controllers.add(controller);
        ServiceBinderWrapper<?> binder = (ServiceBinderWrapper<?>) controller.get().onBind(new Intent(ACTION + "START"));
        @SuppressWarnings("unchecked")
        T service = (T) binder.serviceReference.get();
        // The playlist is in place before any command, so a TRACK_INDEX refers to its items.
        service.setPlaylist(playlist);
        return service;
    }

    private List<String> send(AudioService service, String action, int track) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative track means no TRACK_INDEX extra, as for PAUSE, STOP or NEXT.
        if (track >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", track);
        }
        return send(service, intent);
    }

    private List<String> send(AudioService service, Intent intent) {
        received.clear();
        // Calls onStartCommand directly with flags 0 and start id 1, so every command reaches this
        // same instance.
        service.onStartCommand(intent, 0, 1);
        // Idling delivers the local broadcasts and any posted player work before the events are
        // copied.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, so the next clear does not empty lists a test still holds.
        return new ArrayList<>(received);
    }

    private List<String> playFor(long millis) {
        received.clear();
        positions.clear();
        // Advances the looper clock; with a 5000 ms track, idling 5000 ms reaches completion and
        // whatever follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return new ArrayList<>(received);
    }

    @Test
    public void playPauseStopNextPreviousWithBroadcastsNotificationAndFocus() {
        AudioService service = bind(AudioService.class, playlist("Audio338076/a", 3));

        // PLAY with index 1 gives Preparing, then TRACK, then Playing, in that order.
        assertEquals(List.of("Preparing t1", "TRACK 1", "Playing t1"), send(service, ACTION + "PLAY", 1));
        assertTrue(service.isPlaying());
        assertEquals(5000, service.getDuration());
        // Playing takes audio focus; PAUSE and STOP give it back, as the NoFocus checks show.
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The notification text is the title followed by "(playing)".
        assertEquals("t1 (playing)", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        playFor(2000);
        // One position broadcast per second of play: 2000 ms gives 1000 and then 2000.
        assertEquals(List.of(1000, 2000), positions);
        assertEquals(List.of("Paused t1"), send(service, ACTION + "PAUSE", -1));
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        // PLAY without a track resumes the current one where it paused.
        assertEquals(List.of("Playing t1"), send(service, ACTION + "PLAY", -1));
        // Resuming keeps the 2000 ms position instead of restarting the track.
        assertEquals(2000, service.getCurrentPosition());

        // NEXT from track 1 goes to 2, and PREVIOUS goes back to 1, each preparing anew.
        assertEquals(List.of("Preparing t2", "TRACK 2", "Playing t2"), send(service, ACTION + "NEXT", -1));
        assertEquals(List.of("Preparing t1", "TRACK 1", "Playing t1"), send(service, ACTION + "PREVIOUS", -1));
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        assertEquals(List.of("Stopped t1"), send(service, ACTION + "STOP", -1));
        // After STOP the position reads -1 and the foreground service is stopped.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
    }

    @Test
    public void completionMovesOnByRepeatAndShuffleModes() {
        Playlist playlist = playlist("Audio338076/c", 3);
        AudioService service = bind(AudioService.class, playlist);

        send(service, ACTION + "PLAY", 0);
        // t0 completes after 5000 ms, and with the default repeat mode the next track, t1, starts.
        assertEquals(List.of("Preparing t1", "TRACK 1", "Playing t1"), playFor(5000));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays t1 when it completes.
        assertEquals(List.of("Preparing t1", "TRACK 1", "Playing t1"), playFor(5000));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service, ACTION + "PLAY", 2);
        // ALL_TRACKS wraps from the last track, t2, to t0.
        assertEquals(List.of("Preparing t0", "TRACK 0", "Playing t0"), playFor(5000));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.Mode.SHUFFLE;
        playlist.shuffle();
        int second = playlist.shuffleOrder.get(1);
        // With shuffle on, the track after completion is taken from shuffleOrder, at position 1
        // here, not from the plain index order.
        assertEquals(List.of("Preparing t" + second, "TRACK " + second, "Playing t" + second), playFor(5000));

        // The last track of the order ends playback.
        send(service, ACTION + "PLAY", playlist.shuffleOrder.get(2));
        List<String> end = playFor(5000);
        // Only the last event is checked: the final one is Stopped for that track.
        assertEquals("Stopped t" + playlist.shuffleOrder.get(2), end.get(end.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAPlaylistItLacksLoadsItThroughThePlaylistManagerFirst() throws Exception {
        AudioService service = bind(AudioService.class, playlist("Audio338076/other", 1));
        Playlist saved = playlist("Audio338076/saved", 2);
        // The saved playlist exists only in this file; the bound service holds a different
        // playlist.
        new Playlist.FileHandler(saved).writeFile(app, "Audio338076_playlist.json");

        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", "Audio338076/saved");
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio338076_PlaylistManager.getActionPrefix());
        Intent load = Audio338076_PlaylistManager.loadIntent(app, "Audio338076_playlist.json");
        // The PLAY names a playlist id the service lacks and carries a pending intent that loads
        // the file.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // That PLAY sends no event of its own; the service fires the pending intent instead.
        assertEquals(List.of(), send(service, play));

        // The pending intent arrived as a started service with the load action.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        ServiceController<Audio338076_PlaylistManager> manager =
            Robolectric.buildService(Audio338076_PlaylistManager.class, started).create();
        received.clear();
        // Runs the manager's handler directly, then idles the looper so the service receives the
        // loaded playlist and plays its track 1.
        manager.get().onHandleIntent(started);
        manager.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Preparing t1", "TRACK 1", "Playing t1"), received);
        assertEquals("Audio338076/saved", service.getPlaylist().id);
    }

    @Test
    public void soundboardActionsRepeatRestartsAndNoisyOutputPauses() {
        // The soundboard's sequences have no TRACK events, unlike AudioService.
        SoundboardService service = bind(SoundboardService.class, playlist("board", 2));

        assertEquals(List.of("Preparing t0", "Playing t0"), send(service, BOARD + "PLAY", 0));
        playFor(3000);
        assertEquals(3000, service.getCurrentPosition());
        // PLAY of the current track restarts it at 0 instead of resuming at 3000.
        send(service, BOARD + "PLAY", 0);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());

        playFor(1000);
        assertEquals(List.of("Paused t0"), send(service, BOARD + "PAUSE_IF_PLAYING", -1));
        // The conditional actions do nothing when their condition is not met: no event is sent.
        assertEquals(List.of(), send(service, BOARD + "PAUSE_IF_PLAYING", -1));
        assertEquals(List.of("Playing t0"), send(service, BOARD + "PLAY_IF_PAUSED", 0));
        assertEquals(List.of(), send(service, BOARD + "PLAY_IF_PAUSED", 0));

        received.clear();
        // A system ACTION_AUDIO_BECOMING_NOISY broadcast, as sent when audio output becomes noisy,
        // pauses the board.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Paused t0"), received);

        assertEquals(List.of("Playing t0"), send(service, BOARD + "PLAY", 0));
        // REWIND returns to 0, and SKIP moves on to t1.
        send(service, BOARD + "REWIND", -1);
        assertEquals(0, service.getCurrentPosition());
        assertEquals(List.of("Preparing t1", "Playing t1"), send(service, BOARD + "SKIP", -1));
        assertEquals(List.of("Paused t1"), send(service, BOARD + "PAUSE", -1));

        // An 800 ms sound played from the intent's data URI, with its title taken from the TITLE
        // extra.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/u.mp3"), new ShadowMediaPlayer.MediaInfo(800, 0));
        Intent url = new Intent(BOARD + "URL", Uri.parse("/sdcard/u.mp3"), app, SoundboardService.class);
        url.putExtra(EXTRA + "TITLE", "Bell");
        assertEquals(List.of("Preparing Bell", "Playing Bell"), send(service, url));
        // A finished sound stops the service; playing it again prepares it anew.
        assertEquals(List.of("Stopped Bell"), playFor(1000));
        assertEquals(List.of("Preparing Bell", "Playing Bell"), send(service, BOARD + "PLAY", 0));
        assertEquals(List.of("Stopped Bell"), send(service, BOARD + "STOP", -1));
    }

    @Test
    public void focusLossPausesAndGainResumesLiveStreamStopsOnPauseSeekWaitsForPrepared() {
        Playlist playlist = playlist("Audio338076/f", 1);
        String stream = "http://stream.invalid/live";
        // The live item gets a one-hour duration and is added as index 1 with type LIVE_STREAM.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        playlist.items.add(new AudioItem(stream, "live", "", AudioItem.Type.LIVE_STREAM));
        AudioService service = bind(AudioService.class, playlist);
        send(service, ACTION + "PLAY", 0);

        // A transient loss pauses and the gain resumes. After a permanent loss, the later gain
        // leaves playback paused.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        send(service, ACTION + "PLAY", 1);
        assertTrue(service.isStreaming());
        // A live stream offers no SEEK_TO, and PAUSE stops it instead of pausing.
        assertTrue(!service.player.isCommandAvailable(PlayerCommands.Command.SEEK_TO));
        assertEquals(List.of("Stopped live"), send(service, ACTION + "PAUSE", -1));

        // A seek before the track is prepared becomes its start position.
        service.onStartCommand(new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 0), 0, 1);
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getCurrentPosition());
        // playlist.playerState holds the Playing constant itself.
        assertSame(AudioService.PlaybackState.Playing, playlist.playerState);
    }

    @Test
    public void remoteFilePlaysFromTheAudioCacheFileWhenItIsThereElseStreams() throws Exception {
        String uri = "https://podcast.invalid/ep.mp3";
        // Capacity 8. The entry is marked available and an empty file is created at its path, then
        // the map is registered as Audio338076_cache.dat.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setAvailable(uri, true);
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        // createNewFile must return true, so no file was at that path before.
        assertTrue(file.createNewFile());
        AudioCacheService.registerCache("Audio338076_cache.dat", cache);
        // Both the cached file and the remote URI are given media info, so either source can be
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Playlist playlist = playlist("Audio338076/r", 0);
        playlist.items.add(new AudioItem(uri, "ep", "", AudioItem.Type.REMOTE_FILE));
        AudioService service = bind(AudioService.class, playlist);

        send(service, ACTION + "PLAY", 0);
        assertTrue(service.isPlayingFromCache() && !service.isStreaming());
        send(service, ACTION + "STOP", -1);
        // With the file gone, the next PLAY streams from the URI even though the entry is still
        // marked available.
        assertTrue(file.delete());
        assertEquals(List.of("Preparing ep", "TRACK 0", "Playing ep"), send(service, ACTION + "PLAY", 0));
        assertTrue(service.isStreaming() && !service.isPlayingFromCache());
        // Puts null back for the name so later tests do not find this map.
        AudioCacheService.registerCache("Audio338076_cache.dat", null);
    }
}
