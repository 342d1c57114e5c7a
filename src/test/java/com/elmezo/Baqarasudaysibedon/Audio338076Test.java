/*
 * Robolectric tests of the audio player screen Audio338076 together with the AudioService it
 * drives. Robolectric does not run started services by itself, so setUp binds AudioService and
 * AudioCacheService through a ServiceRunner. deliver() then feeds every AudioService intent the
 * screen started to that instance's onStartCommand, idling the main looper after each one. Tests
 * click rows, buttons, menus and context menus, then check the service's playback state, toasts,
 * shared text and the text and visibility of views. tearDown destroys every opened screen and
 * bound service so their broadcast receivers do not carry over into the next test.
 */
package com.elmezo.Baqarasudaysibedon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The audio player screen, opened as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio338076Test {

    /**
     * Prefix of the extra and action names used with SetRingtoneService; the suffixes are appended
     * where they are used.
     */
    private static final String RINGTONE = "com.elmezo.Baqarasudaysibedon.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private final ServiceRunner runner = new ServiceRunner();
    /**
     * Every screen that open() built, so tearDown can destroy any a test left running.
     */
    private final List<ActivityController<Audio338076>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // Every media source reports a 5000 ms duration with no preparation delay, so a playing
        // track shows "0:05" as its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        startAudioService();
    }

    /** The screens' and the service's receivers stay registered with the app-wide broadcast manager otherwise. */
    @After
    public void tearDown() {
        for (ActivityController<Audio338076> controller : opened) {
            // A screen the test already destroyed, as in shuffleAndRepeatSurviveARestart, is
            // skipped so it is not destroyed twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> controller : runner.services.values()) {
            controller.destroy();
        }
    }

    /** The services that the screen's binds reach, as the system creates them for it. */
    private void startAudioService() {
        // service holds the AudioService the checks query; a second call replaces it. The cache
        // service is bound too, because the screen also binds to it.
        service = runner.bind(AudioService.class, "com.elmezo.Baqarasudaysibedon.audio.action.START").get();
        runner.bind(AudioCacheService.class, "com.elmezo.Baqarasudaysibedon.AudioCache.action.START");
    }

    private ActivityController<Audio338076> open(Intent intent) {
        ActivityController<Audio338076> controller = Robolectric.buildActivity(Audio338076.class, intent).setup();
        opened.add(controller);
        // Idling runs whatever the screen posted to the main looper during setup, before the test
        // inspects it.
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands what the screen started to AudioService, as the system would. */
    private void deliver() {
        idle();
        // Drains every queued service start. Only AudioService intents are delivered; the others
        // are discarded.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                // Calls the service the way the system would, then idles so its replies reach the
                // screen before the next intent.
                service.onStartCommand(i, 0, 1);
                idle();
            }
        }
    }

    private static View row(Audio338076 a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // A RecyclerView creates row holders only after measure and layout, and this size gives
        // holders for the positions the tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int visibility(Audio338076 a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Long press of a row, then the item of the context menu it shows. */
    private static void chooseFromContextMenu(Audio338076 a, int position, int titleRes) {
        assertTrue(row(a, position).performLongClick());
        idle();
        // A row's context menu appears as a platform AlertDialog listing MenuItems, and the wanted
        // item is found by its title text.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(a.getString(titleRes))) {
                shadowOf(menu).performItemClick(i);
                idle();
                return;
            }
        }
        fail("no context item " + a.getString(titleRes));
    }

    private static String sharedText(Audio338076 a) {
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The screen's options menu, as the toolbar holds it. */
    private static Menu optionsMenu(Audio338076 a) {
        // Lets 100 ms of looper time pass so posted work on the toolbar's menu has run before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static void chooseMenu(Audio338076 a, int id) {
        assertTrue(optionsMenu(a).performIdentifierAction(id, 0));
        idle();
    }

    @Test
    public void listsTheShippedTracksWithControls() {
        DashboardActivity launcher = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Position 0 of the launcher opens this screen, using the intent the launcher actually
        // builds.
        shadowOf((ListView) launcher.findViewById(R.id.dashboard_list)).performItemClick(0);
        Audio338076 a = open(shadowOf(launcher).getNextStartedActivity()).get();
        RecyclerView list = a.findViewById(R.id.recycler);
        // The screen lists the three tracks shipped in its assets.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Track One", text(row(a, 0), R.id.audio_item_title));
        assertEquals("Track Three", text(row(a, 2), R.id.audio_item_title));
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
        assertEquals(View.GONE, visibility(a, R.id.pause));
        // Nothing plays yet, so play is shown, pause is hidden and the title reads no_track.
        assertEquals(a.getString(R.string.no_track), text(a.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tapPlaysAndControlsFollowTheService() {
        Audio338076 a = open(null).get();
        // Opening the screen has already registered a cache under this file name.
        assertNotNull(AudioCacheService.findCache("Audio338076_cache.dat"));
        View decor = a.getWindow().getDecorView();
        // A row tap queues a start of AudioService, and deliver() hands it over.
        row(a, 1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Track Two", service.getCurrentItem().title);
        assertEquals("Track Two", text(decor, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(a, R.id.pause));
        assertEquals(View.GONE, visibility(a, R.id.play));
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.audio_item_current).getVisibility());
        // The 5000 ms duration from setUp formats as 0:05.
        assertEquals("0:05", text(decor, R.id.time_total));

        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // fromUser true makes the screen seek the service. Integer division by 1000 accepts any
        // position from 2000 to 2999 ms, which shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertTrue(service.getCurrentPosition() / 1000 == 2);
        assertEquals("0:02", text(decor, R.id.time_current));

        a.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(a, R.id.play));

        // Next from Track Two gives Track Three, and prev goes back, so the list order holds while
        // shuffle is off.
        a.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Track Three", service.getCurrentItem().title);
        a.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Track Two", service.getCurrentItem().title);

        // Stop resets the shown position to 0:00 and brings back the play button.
        chooseMenu(a, R.id.stop);
        deliver();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(decor, R.id.time_current));
        assertEquals(View.VISIBLE, visibility(a, R.id.play));
    }

    @Test
    public void shuffleAndRepeatSurviveARestart() {
        ActivityController<Audio338076> first = open(null);
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        chooseMenu(first.get(), R.id.repeat_mode_all);
        // These are checked without deliver(), so shuffle and repeat reach the service by some
        // route other than started intents.
        assertEquals(Playlist.Mode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The first screen is destroyed and the services bound again; the second screen must then
        // report and check the same modes.
        first.pause().stop().destroy();

        startAudioService();
        Audio338076 second = open(null).get();
        assertEquals(Playlist.Mode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        Menu menu = optionsMenu(second);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsWhatPlaysAndTheChosenTrack() {
        Audio338076 a = open(null).get();
        // Sharing from a row's context menu describes that row's track even while nothing plays.
        chooseFromContextMenu(a, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Track Two", sharedText(a));

        row(a, 0).performClick();
        deliver();
        // The toolbar's share describes the track that is playing now.
        chooseMenu(a, R.id.share);
        assertEquals("Listening to Track One", sharedText(a));
    }

    @Test
    public void trackInfoOfAFileTrack() throws InterruptedException {
        Audio338076 a = open(null).get();
        chooseFromContextMenu(a, 0, R.string.audio_context_menu_track_info);
        Dialog dialog = null;
        // The tags are read off the main thread; the info dialog follows.
        for (int i = 0; i < 500 && !(dialog instanceof AlertDialog); i++) {
            Thread.sleep(10);
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals("Track One", text(info, R.id.title_text));
        assertEquals("A short A tone.", text(info, R.id.description_text));
        // The shipped track has no artist, so the artist heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void setAsRingtoneAsksThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The write-settings grant starts out denied, so the screen must ask for it first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio338076 a = open(null).get();
        chooseFromContextMenu(a, 0, R.string.audio_context_menu_ringtone);

        // First the system settings grant, explained in a dialog.
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Request code 50 answers the settings step, and code 1 below answers the storage
        // permission request.
        a.onActivityResult(50, android.app.Activity.RESULT_OK, null);

        // Then the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});

        Intent set = shadowOf(app).getNextStartedService();
        // Skips the queued starts of other services until SetRingtoneService's intent turns up.
        while (!SetRingtoneService.class.getName().equals(set.getComponent().getClassName())) {
            set = shadowOf(app).getNextStartedService();
        }
        // 1 equals RingtoneManager.TYPE_RINGTONE, and the folder extra names the screen's asset
        // folder.
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        assertEquals("Audio338076", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));

        List<String> results = new ArrayList<>();
        // Listening for both outcomes means an ERROR broadcast shows up as a wrong list instead of
        // passing silently.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR"));
        // onHandleIntent is called directly, so the copy runs synchronously on the test thread
        // before the checks.
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        idle();
        assertEquals(List.of(RINGTONE + "RINGTONE_SET"), results);
        // The track was copied to the shared Ringtones folder and added to the MediaStore as one.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null);
             InputStream track = app.getAssets().open("Audio338076/track1.wav")) {
            assertTrue(row.moveToFirst());
            // A file the same length as the asset shows the whole track was copied.
            assertEquals(track.readAllBytes().length, new File(row.getString(0)).length());
            assertEquals("Ringtones/", row.getString(1));
            assertEquals(1, row.getInt(2));
        }
    }

    @Test
    public void autoPlayTrackPlaysOnOpen() {
        // AutoPlayTrack 2 is the third row, Track Three.
        Audio338076 a = open(new Intent(app, Audio338076.class).putExtra("AutoPlayTrack", 2)).get();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Track Three", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, row(a, 2).findViewById(R.id.audio_item_current).getVisibility());
    }

    private void writeSettings(int mode) {
        // Sets the app-op that the platform consults for the write-settings grant.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:write_settings",
                Process.myUid(), app.getPackageName(), mode);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** describeItem: "T (A, B, Y)" and its partial forms, the uri after online items, the uri alone. */
    @Test
    public void describeItemForms() {
        Audio338076 a = open(null).get();
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        // The items are edited in place on the adapter, and each share builds its text from them,
        // so no refresh is needed.
        AudioItem one = adapter.getItem(0);
        one.artist = "A";
        one.album = "B";
        one.year = "1999";
        adapter.getItem(1).artist = "A";
        adapter.getItem(1).year = "1999";
        adapter.getItem(2).album = "B";
        // Missing parts are left out together with their commas: artist and year give "(A, 1999)",
        // and album alone gives "(B)".
        String[] expected = {"Track One (A, B, 1999)", "Track Two (A, 1999)", "Track Three (B)"};
        for (int i = 0; i < 3; i++) {
            chooseFromContextMenu(a, i, R.string.audio_context_menu_share);
            assertEquals("Listening to " + expected[i], sharedText(a));
        }
        // A remote item appends its uri after the description.
        one.type = AudioItem.Type.REMOTE_FILE;
        one.uri = "http://example.invalid/one.mp3";
        chooseFromContextMenu(a, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Track One (A, B, 1999) http://example.invalid/one.mp3", sharedText(a));
        // An empty title drops the whole description even though artist, album and year are still
        // set, leaving only the uri.
        one.title = "";
        chooseFromContextMenu(a, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to http://example.invalid/one.mp3", sharedText(a));
    }

    /** The repeat button steps OFF, ONE_TRACK, ALL_TRACKS, OFF, saying each. */
    @Test
    public void repeatButtonCycles() {
        Audio338076 a = open(null).get();
        // Each click advances one step from OFF, the starting mode, and the third click wraps back
        // to OFF.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] said = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(a.getString(said[i]), ShadowToast.getTextOfLatestToast());
        }
    }
}
