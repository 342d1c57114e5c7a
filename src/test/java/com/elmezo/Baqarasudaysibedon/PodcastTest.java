/*
 * Tests the podcast list and episode screens against a local HTTP server on the port the feed url
 * names, serving the files under stubs/podcast, plus RULES_FEED at /rules.xml. tapEpisode opens
 * the list, waits for its adapter and taps a row, returning the intent that the list starts;
 * openEpisode first registers media info for both episodes and binds AudioService and
 * AudioCacheService through ServiceRunner, so the screen reaches the same instances that later
 * commands start. ServiceRunner delivers the started services and pumps the main looper until each
 * awaited UI state appears. Activities opened through open and services the runner holds are torn
 * down after each test. The last two tests use only Playlist.Expander and DateParser, with no
 * screens.
 */
package com.elmezo.Baqarasudaysibedon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The podcast list (Podcast32566) and the episode screen (Podcast32566_Episode), with
 * the feed and episodes of stubs/podcast served on the port the feed url names; then the RSS
 * expansion and DateParser.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * Prefix shared by the audio actions and extras the tests compare against.
     */
    private static final String P = "com.elmezo.Baqarasudaysibedon.";

    private Application app;
    private HttpServer server;
    /**
     * Loopback address with the feed url's port; episode uris are asserted equal to base plus the
     * file's path.
     */
    private String base;
    /**
     * Set on the test thread and read on the server's pool threads, hence volatile.
     */
    private volatile boolean slowEpisodes;
    /**
     * Holds back the rest of each .wav body; it is counted down in the cancel test and in
     * tearDown, so no response waits the full 20 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final ServiceRunner runner = new ServiceRunner();
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Uri feed = Uri.parse(app.getString(R.string.Podcast32566_feed_url));
        base = "http://127.0.0.1:" + feed.getPort();
        // A backlog of 0 lets HttpServer use the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", feed.getPort()), 0);
        // A cached pool gives each request its own thread, so a stalled .wav response does not
        // hold up the feed or other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast32566_cache.dat", null);
        // The static podcast playlist is reset, so each test loads the feed again.
        Podcast32566_PlaylistManager.setPlaylist(null);
        // A device's external storage, where the audio cache keeps its downloads
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Released first, so a response thread still waiting on the latch finishes before the
        // server stops.
        slowRelease.countDown();
        for (ActivityController<?> activity : activities) {
            // Each activity goes through the same lifecycle order a device would use when closing
            // it.
            activity.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : runner.services.values()) {
            controller.destroy();
        }
        server.stop(0);
    }

    /** The stand-in's files; the test's own feed at /rules.xml; a slow episode when asked. */
    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/rules.xml")) {
            body = RULES_FEED.getBytes(StandardCharsets.UTF_8);
        } else if (Files.isRegularFile(Paths.get("stubs/podcast" + path))) {
            body = Files.readAllBytes(Paths.get("stubs/podcast" + path));
        } else {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/x-wav" : "text/xml");
        // The full length is declared up front, so the client knows the total size even while the
        // body is held back.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            // A body shorter than 4096 bytes is sent whole here, and the second write below then
            // writes zero bytes.
            int first = Math.min(4096, body.length);
            out.write(body, 0, first);
            out.flush();
            // Only .wav responses stall, and only after their first chunk, so the feed still loads
            // and a download reaches DOWNLOADING before it stops.
            if (slowEpisodes && path.endsWith(".wav")) {
                try {
                    slowRelease.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // On interrupt the rest of the body is never written; the try block still
                    // closes the stream.
                    return;
                }
            }
            out.write(body, first, body.length - first);
        }
    }

    /** The intents the app started AudioService with. */
    private List<Intent> audioIntents() {
        List<Intent> audio = new ArrayList<>();
        for (Intent intent : runner.started) {
            // Keeps only the starts aimed at AudioService, in the order the runner delivered them.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.add(intent);
            }
        }
        return audio;
    }

    private List<Intent> playIntents() {
        List<Intent> plays = new ArrayList<>();
        for (Intent intent : audioIntents()) {
            if ((P + "audio.action.PLAY").equals(intent.getAction())) {
                plays.add(intent);
            }
        }
        return plays;
    }

    private <T extends android.app.Activity> T open(ActivityController<T> controller) {
        activities.add(controller);
        return controller.setup().get();
    }

    /** Opens the podcast from the launcher's entry, waits for its list and taps an episode. */
    private Intent tapEpisode(int position) throws InterruptedException {
        Podcast32566 list = open(Robolectric.buildActivity(Podcast32566.class));
        ListView view = (ListView) list.findViewById(R.id.episode_list);
        // The list gets its adapter only once the feed has been fetched, so this waits while
        // pumping services and the main looper.
        runner.await(() -> view.getAdapter() != null);
        // The feed in stubs/podcast has two episodes.
        assertEquals(2, view.getAdapter().getCount());
        View row = view.getAdapter().getView(position, null, view);
        view.performItemClick(row, position, view.getAdapter().getItemId(position));
        // The tap starts the episode screen; its intent is taken from the list's record of started
        // activities instead of being launched.
        return shadowOf(list).getNextStartedActivity();
    }

    private Podcast32566_Episode openEpisode(int position) throws InterruptedException {
        for (String file : new String[] {"episode1.wav", "episode2.wav"}) {
            // Each episode url prepares with a 2000 ms duration and no preparation delay, which
            // the screen shows as "0:02".
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/" + file), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // Bound before the screen opens, so its bindService gets these instances, the same ones
        // the runner later starts with commands.
        runner.bind(AudioService.class, P + "audio.action.START");
        runner.bind(AudioCacheService.class, P + "AudioCache.action.START");
        Podcast32566_Episode episode = open(Robolectric.buildActivity(Podcast32566_Episode.class, tapEpisode(position)));
        // Runs the bind callbacks and the screen's first updates before the fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        return episode;
    }

    private static String text(Podcast32566_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private static boolean shown(Podcast32566_Episode episode, int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a toolbar item, which must be shown. */
    private static void chooseFromOptionsMenu(Podcast32566_Episode episode, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // Fails when the item is hidden, so a test never taps a menu entry the user could not see.
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible());
        shadowOf(episode).clickMenuItem(id);
    }

    @Test
    public void listShowsTheFeedsEpisodesAndTapOpensOne() throws Exception {
        Intent intent = tapEpisode(1);
        assertEquals(Podcast32566_Episode.class.getName(), intent.getComponent().getClassName());
        // The extra carries the tapped position, here 1 for the second row.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        Playlist playlist = Podcast32566_PlaylistManager.getPlaylist();
        assertEquals("Episode one", playlist.getItem(0).title);
        assertEquals(base + "/episode2.wav", playlist.getItem(1).uri);
    }

    @Test
    public void episodeShowsItsInformationAndPlayStreamsIt() throws Exception {
        Podcast32566_Episode episode = openEpisode(1);
        assertEquals("Episode two", text(episode, R.id.title_text));
        // Track index 1 is shown counting from one, out of the two episodes.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertTrue(shown(episode, R.id.date_text) && text(episode, R.id.date_text).length() > 0);
        assertEquals("A two-second 660 Hz tone.", text(episode, R.id.description_text));
        assertEquals("0:02", text(episode, R.id.time_total));

        episode.findViewById(R.id.play).performClick();
        // The status reads STREAMING at once, before the service has even been started.
        assertEquals(CacheItem.CacheStatus.STREAMING.getLabel(app), text(episode, R.id.status_text));
        runner.await(() -> shown(episode, R.id.pause));
        // Position updates, once a second, leave the status as it is
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(CacheItem.CacheStatus.PLAYING.getLabel(app), text(episode, R.id.status_text));
        Intent play = playIntents().get(0);
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(2, play.getIntExtra(P + "extra.PLAYER_TYPE", -1));

        episode.findViewById(R.id.pause).performClick();
        runner.await(() -> shown(episode, R.id.play));
        List<Intent> audio = audioIntents();
        // The pause tap's intent is the last one delivered to AudioService.
        assertEquals(P + "audio.action.PAUSE", audio.get(audio.size() - 1).getAction());

        // Up leaves the episode for the podcast list below it
        assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
        // Up finishes the episode and starts no other screen.
        assertNull(shadowOf(episode).getNextStartedActivity());

        // A download of another episode keeps its own position, not the paused one's
        Podcast32566_Episode first = open(Robolectric.buildActivity(Podcast32566_Episode.class, tapEpisode(0)));
        chooseFromOptionsMenu(first, R.id.download);
        runner.await(() -> text(first, R.id.status_text).equals(CacheItem.CacheStatus.DOWNLOADED.getLabel(app)));
        // The runner keys its services by class name, so this is the instance the screen was bound
        // to.
        AudioCacheService cache = (AudioCacheService) runner.services.get(AudioCacheService.class.getName()).get();
        assertTrue(cache.getProgress(base + "/episode1.wav") <= 0);
    }

    @Test
    public void downloadFirstThenCancelDownloadPlayAndDeleteThroughTheMenus() throws Exception {
        // Downloading before playing is chosen through the default preferences; commit writes them
        // synchronously.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(PodcastPreferences.KEY_PLAY_MODE, PlayMode.DOWNLOAD_FIRST.name()).commit();
        // Holds the episode's download at its first chunk, so the cancel arrives while it is still
        // DOWNLOADING.
        slowEpisodes = true;
        Podcast32566_Episode episode = openEpisode(0);
        String downloading = CacheItem.CacheStatus.DOWNLOADING.getLabel(app);

        episode.findViewById(R.id.play).performClick();
        runner.await(() -> text(episode, R.id.status_text).equals(downloading));
        chooseFromOptionsMenu(episode, R.id.cancel_download);
        // The rest of the episode arrives once the cancel has reached the downloader
        runner.pump();
        slowRelease.countDown();
        runner.await(() -> text(episode, R.id.status_text).equals(CacheItem.CacheStatus.CANCELLED.getLabel(app)));
        // A cancelled download never leads to a PLAY.
        assertTrue(playIntents().isEmpty());

        // One more tap downloads the episode, then plays the downloaded file
        AudioCacheService cache = (AudioCacheService) runner.services.get(AudioCacheService.class.getName()).get();
        String path = cache.getFilePath(base + "/episode1.wav");
        // The cached file's path gets its own media info, so playing from the cache can prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        episode.findViewById(R.id.play).performClick();
        runner.await(() -> shown(episode, R.id.pause));
        // The progress bar is hidden once the downloaded file is playing.
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        assertTrue(((AudioService) runner.services.get(AudioService.class.getName()).get()).isPlayingFromCache());

        chooseFromOptionsMenu(episode, R.id.delete);
        runner.await(() -> text(episode, R.id.status_text).equals(app.getString(R.string.status_deleted)));
    }

    /**
     * Three items: one with no enclosure, one with both title and itunes:title, a CDATA
     * description and a 1:02:03 duration, and one whose duration cannot be read and that names an
     * author.
     */
    private static final String RULES_FEED = "<?xml version=\"1.0\"?>"
        + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>"
        + "<item><title>No enclosure</title></item>"
        + "<item><title>Long</title><itunes:title>Other</itunes:title><description><![CDATA[<b>bold</b>]]></description>"
        + "<enclosure url=\"http://h/long.mp3\"/><itunes:duration>1:02:03</itunes:duration></item>"
        + "<item><title>Odd</title><enclosure url=\"http://h/odd.mp3\"/><itunes:duration>soon</itunes:duration>"
        + "<author>a@h (A)</author></item>"
        + "</channel></rss>";

    /**
     * A single track of type "podcast" whose url is the feed; the built playlist holds the feed's
     * episodes instead.
     */
    private Playlist expand(String url) {
        return new Playlist.Expander("Podcast32566/podcast", "Podcast")
            .addTracks(new String[] {url}, new String[] {"t"}, new String[] {""}, new String[] {"podcast"}).build();
    }

    @Test
    public void feedExpandsIntoItsEpisodes() {
        // Items without an enclosure are left out; HH:MM:SS durations, CDATA, plain RSS names win
        Playlist rules = expand(base + "/rules.xml");
        assertEquals(2, rules.size());
        assertEquals("Long", rules.getItem(0).title);
        assertEquals("<b>bold</b>", rules.getItem(0).description);
        // 1:02:03 is 1 × 3600 + 2 × 60 + 3 = 3723 seconds.
        assertEquals(3723, rules.getItem(0).duration);
        // The unreadable duration "soon" becomes 0.
        assertEquals(0, rules.getItem(1).duration);
        assertEquals("a@h (A)", rules.getItem(1).artist);

        // A feed that cannot be read fails the expansion
        assertNull(expand(base + "/missing.xml"));
    }

    private static long utc(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Clearing first zeroes every field, milliseconds included, so the result holds only the
        // given time.
        calendar.clear();
        // Calendar months count from zero, hence month - 1.
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    @Test
    public void dateParserReadsRfc822AndIso8601() {
        long eight = utc(2026, 12, 1, 8, 0, 0);
        // 09:00 at +0100 is 08:00 UTC, the same instant as the ISO form below.
        assertEquals(eight, DateParser.parse("Tue, 1 Dec 2026 09:00:00 +0100").getTime());
        assertEquals(eight, DateParser.parse("2026-12-01T08:00:00Z").getTime());
        assertNull(DateParser.parse("last Tuesday"));
        // Trailing text makes the whole string fail instead of being ignored.
        assertNull(DateParser.parse("2026-12-01T08:00:00Z trailing"));
    }
}
