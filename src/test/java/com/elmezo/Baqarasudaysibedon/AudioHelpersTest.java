/*
 * Covers three helpers under Robolectric: the play-mode preference chosen through the real
 * preferences screen, SetRingtoneService's reply to a track it cannot read, and
 * StreamMetadataTask's reading of a server's 7.html status line. Each helper answers
 * asynchronously, through a stored preference, a local broadcast or a listener callback. The tests
 * therefore collect the answer in a list or reference and wait on it with ServiceRunner.await
 * before asserting.
 */
package com.elmezo.Baqarasudaysibedon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AudioHelpersTest {
    /**
     * Prefix of SetRingtoneService's action and extra names.
     */
    private static final String RINGTONE = "com.elmezo.Baqarasudaysibedon.SetRingtoneService.";

    // The user picks "download first" on the preferences screen; getPlayMode reads it.
    @Test
    public void preferencesScreenChoiceIsThePlayMode() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Before any choice the play mode is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(activity));
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // populateItems lays out the preference rows so that clicking row 0 can open the list
        // dialog checked below.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Picks the entry at position 1; the final asserts show it maps to DOWNLOAD_FIRST and to
        // the download-first label.
        dialog.getListView().performItemClick(null, 1, 1);
        // The preference posts the dismiss to the dialog's window, which Robolectric does not run.
        dialog.dismiss();
        // Runs what is queued on the main looper so the choice is applied before getPlayMode reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayMode.DOWNLOAD_FIRST, PodcastPreferences.getPlayMode(activity));
        ListPreference pref = (ListPreference) fragment.findPreference("podcast_play_mode");
        // The entry shown is the download-first string resource, so the label and the stored value
        // agree.
        assertEquals(activity.getString(R.string.pref_play_mode_download_first), pref.getEntry());
    }

    /**
     * Registers for the service's two reply actions, starts it with the item, an empty folder and
     * the ringtone type, and waits until a reply arrives. Returns the reply actions in arrival
     * order.
     */
    private static List<String> startRingtoneService(AudioItem item, int type) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(RINGTONE + "AUDIO_ITEM", item);
        intent.putExtra(RINGTONE + "AUDIO_FOLDER", "");
        intent.putExtra(RINGTONE + "RINGTONE_TYPE", type);
        // Delivers the intent through create and startCommand with flags 0 and start id 1, instead
        // of going through startService.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        new ServiceRunner().await(() -> !actions.isEmpty());
        return actions;
    }

    // A track that cannot be read sets nothing and ends in ERROR.
    @Test
    public void setRingtoneServiceReportsAnUnreadableTrack() throws Exception {
        AudioItem item = new AudioItem("/no/such/bell.mp3", "Bell", "", AudioItem.Type.LOCAL_FILE);
        // Exactly one reply comes back for type 1, and it is ERROR.
        assertEquals(List.of(RINGTONE + "ERROR"), startRingtoneService(item, 1));
        // The system "ringtone" setting stays unset.
        assertEquals(null, Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), "ringtone"));
    }

    /**
     * Runs the task on the URI and waits for postExecute's non-null result. The cast fails with
     * ClassCastException if the result is not StreamMetadata.
     */
    private static StreamMetadata fetchStatus(String streamUri) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        new StreamMetadataTask(new TrackInfoListeners.StreamInfoListener() {
            @Override
            public void preExecute() {
            }

            @Override
            public void postExecute(Object obj) {
                result.set(obj);
            }
        }).execute(streamUri);
        new ServiceRunner().await(() -> result.get() != null);
        return (StreamMetadata) result.get();
    }

    // A SHOUTCAST stand-in: /7.html gives the status line to a browser's user agent and the
    // stream to anything else; /bad/7.html is not found.
    @Test
    public void streamStatusIsReadFromTheServers7Html() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only a user agent starting with Mozilla gets the comma-separated status line; any
            // other agent gets stream bytes.
            byte[] body = (agent != null && agent.startsWith("Mozilla")
                    ? "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + "12,1,40,100,9,128,Band, The - Rock &amp; Roll</body></html>"
                    : "ICY 200 OK stream bytes").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The URI names /;stream.mp3, yet only /7.html is served, so the values must come from
            // 7.html on the same host with a Mozilla agent. The fields are read in order: current
            // 12, status 1, peak 40, max 100, unique 9 and bitrate 128.
            StreamMetadata status = fetchStatus(base + "/;stream.mp3");
            assertEquals(12, status.currentListeners);
            assertEquals(1, status.status);
            assertEquals(40, status.peakListeners);
            assertEquals(100, status.maxListeners);
            assertEquals(9, status.uniqueListeners);
            assertEquals(128, status.bitrate);
            // The title is everything after the sixth comma, so its own comma stays and &amp;
            // becomes &.
            assertEquals("Band, The - Rock & Roll", status.getSongTitle());
            // Without the context the server answers 404, and the task gives back the very
            // StreamMetadata.empty() instance.
            server.removeContext("/7.html");
            assertSame(StreamMetadata.empty(), fetchStatus(base + "/"));
        } finally {
            server.stop(0);
        }
        // Nothing listens on loopback port 1, so the connection fails and the same empty instance
        // comes back.
        assertSame(StreamMetadata.empty(), fetchStatus("http://127.0.0.1:1/"));
    }
}
