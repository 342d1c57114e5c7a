/*
 * Exercises the audio cache end to end under Robolectric. A loopback HTTP server on a port the OS
 * picks serves one 64 KiB patterned body three ways: as plain audio, as audio that stalls after
 * its first 8 KiB until released, and as HTML. A local receiver records every cache broadcast into
 * a list, and tests search that list with received. join starts and binds the service and merges
 * the shared file into a screen file. Tests then drive downloads, cancels, saves, loads and
 * deletions, and wait on broadcasts or status through ServiceRunner. The slowRelease latch is
 * shared by the slow handler and tearDown, and the last test checks AudioCacheMap eviction without
 * the service.
 */
package com.elmezo.Baqarasudaysibedon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The audio cache, its downloads and its files, through AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Common prefix of every action, broadcast and extra name used here, e.g. P +
     * "AudioCache.broadcast.DOWNLOADED" or P + "extra.FROM_URI".
     */
    private static final String P = "com.elmezo.Baqarasudaysibedon.";
    /**
     * 65536 bytes. setUp sets byte i to (byte) i, so a shifted or dropped chunk shows up when the
     * cached file is compared to BODY; e.g. byte 256 is 0 again and byte 8193 is 1.
     */
    private static final byte[] BODY = new byte[64 * 1024];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on a server handler thread and read on the test thread after the download broadcast,
     * hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Opened once, by a test after its cancel or by tearDown. The slow handler waits on it for at
     * most 20 seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final ServiceRunner runner = new ServiceRunner();
    /**
     * Every matching broadcast since setUp, in arrival order. Only the save-and-load test clears
     * it, so that the later LOADED match comes from the second service.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The tests need external storage reported as mounted in Robolectric's environment shadow
        // before the service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        // Port 0 lets the OS pick a free port; base is built from the bound port afterwards. A
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow handler block without holding up requests to the other
        // paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            send(ex, "audio/mpeg", false);
        });
        // Same body, but the handler stalls after 8 KiB until slowRelease opens.
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", true));
        // An .mp3 path whose Content-Type is HTML, used to check that a download is refused by
        // type.
        server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Passes null for each cache file name the tests use. The save-and-load test relies on
        // this to mean nothing is registered before a load.
        for (String name : new String[] {"audio_cache.dat", "Screen_cache.dat", "First_cache.dat", "Second_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category match too;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opens the latch first, so a handler still blocked in a slow response can finish before
        // stop(0) closes the server without waiting.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Announces the full 65536-byte length, then writes and flushes the first 8192 bytes so the
     * client sees the download begin. A slow response then waits on slowRelease before writing the
     * remaining 57344 bytes. On interrupt it returns with only the first chunk sent, and
     * try-with-resources closes the stream short.
     */
    private void send(HttpExchange ex, String type, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(BODY, 0, 8192);
            out.flush();
            if (slow) {
                try {
                    // The await result is ignored: after 20 seconds with no release, the rest of
                    // the body is still sent.
                    slowRelease.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            out.write(BODY, 8192, BODY.length - 8192);
        }
    }

    /** Starts and binds the service as the screens do, and joins their two cache files. */
    private AudioCacheService join(String screenFile) {
        // Builds the START intent the screens use and starts the service through ServiceRunner,
        // which keeps the controller.
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        ServiceController<AudioCacheService> controller = runner.start(AudioCacheService.class, start);
        // Takes the instance out of the ServiceBinderWrapper's serviceReference and calls the
        // service directly, without a ServiceConnection.
        AudioCacheService service = (AudioCacheService) ((ServiceBinderWrapper) controller.get().onBind(start)).serviceReference.get();
        // Loads the shared audio_cache.dat first and only then switches to the screen's own file;
        // sharedFileMergesIntoScreenFile waits on both loads.
        service.loadAndMerge("audio_cache.dat");
        service.changeCurrentFile(screenFile);
        return service;
    }

    /**
     * Returns the first recorded broadcast whose action is P + "AudioCache.broadcast." + action
     * and whose string extra P + "extra." + extra equals value, else null. value must not be null,
     * since equals is called on it.
     */
    private Intent received(String action, String extra, String value) {
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction()) && value.equals(intent.getStringExtra(P + "extra." + extra))) return intent;
        }
        return null;
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws Exception {
        AudioCacheService service = join("Screen_cache.dat");
        String uri = base + "/track.mp3";
        // download returns true here, and again at the second call, for a URI that is already
        // cached.
        assertTrue(service.download(uri, false, false, null));
        // A foreground notification is up while the download runs.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        runner.await(() -> received("DOWNLOADED", "FROM_URI", uri) != null);
        File file = new File(service.getFilePath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        assertEquals("audio/*", acceptHeader);
        // Byte-for-byte comparison with the patterned body proves the whole 64 KiB arrived in
        // order.
        assertTrue(java.util.Arrays.equals(BODY, Files.readAllBytes(file.toPath())));
        // The TO_PATH extra of the broadcast is the same path that getFilePath gives.
        assertEquals(file.getPath(), received("DOWNLOADED", "FROM_URI", uri).getStringExtra(P + "extra.TO_PATH"));

        // A second download of the same URI fetches nothing. It ends in ALREADY_IN_CACHE with
        // status READY and the foreground stopped.
        assertTrue(service.download(uri, false, false, null));
        runner.await(() -> received("ALREADY_IN_CACHE", "FROM_URI", uri) != null);
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deletion goes through a started-service intent rather than a method call. The DELETED
        // broadcast is awaited before checking the file and the entry.
        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", uri);
        app.startService(delete);
        runner.await(() -> received("DELETED", "FROM_URI", uri) != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cancelEndsCancelledAndRefusedTypeEndsError() throws Exception {
        AudioCacheService service = join("Screen_cache.dat");
        String slow = base + "/slow.mp3";
        service.download(slow, false, false, null);
        runner.await(() -> service.getStatus(slow) == CacheItem.CacheStatus.DOWNLOADING);
        // The server holds the rest of the body back until the cancel has reached the downloader;
        // the next read ends the download.
        service.cancelDownload(slow);
        runner.pump();
        slowRelease.countDown();
        runner.await(() -> service.getStatus(slow) == CacheItem.CacheStatus.CANCELLED);
        // After the cancel, neither the final file nor its temporary path from
        // AudioCacheMap.tempPathFor is left behind.
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertFalse(new File(AudioCacheMap.tempPathFor(service.getFilePath(slow))).exists());

        String page = base + "/page.mp3";
        service.download(page, false, false, null);
        // The HTML content type ends in ERROR; the message names the refused type and no file is
        // written.
        runner.await(() -> service.getStatus(page) == CacheItem.CacheStatus.ERROR);
        runner.await(() -> received("ERROR", "FROM_URI", page) != null);
        assertTrue(received("ERROR", "FROM_URI", page).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void saveThenLoadGivesBackEntriesAndPositions() throws Exception {
        AudioCacheService service = join("Screen_cache.dat");
        String uri = base + "/episode.mp3";
        // The entry gets position 42000 and PAUSED with no file downloaded. setAvailable alone
        // makes isCached true, and all three values must survive the save and reload.
        service.setProgress(uri, 42000, CacheItem.CacheStatus.PAUSED);
        service.setAvailable(uri, true);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        app.startService(save);
        runner.await(() -> received("SAVED", "FILENAME", "Screen_cache.dat") != null);
        // Removes and destroys the first instance, so the next join creates a new service rather
        // than reusing it.
        runner.services.remove(AudioCacheService.class.getName()).destroy();

        // A new process: nothing registered, the saved file is loaded again.
        AudioCacheService.registerCache("Screen_cache.dat", null);
        // Clears earlier broadcasts so the LOADED wait matches only the second service's load.
        broadcasts.clear();
        AudioCacheService loaded = join("Screen_cache.dat");
        runner.await(() -> received("LOADED", "FILENAME", "Screen_cache.dat") != null);
        assertEquals(42000, loaded.getProgress(uri));
        assertEquals(CacheItem.CacheStatus.PAUSED, loaded.getStatus(uri));
        assertTrue(loaded.isCached(uri));
    }

    @Test
    public void sharedFileMergesIntoScreenFile() throws Exception {
        // Writes both files directly with capacity-10 maps and no listener, so the service finds
        // them when it starts.
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setProgress("http://a/1.mp3", 1000, CacheItem.CacheStatus.PAUSED);
        shared.writeFile(app, "audio_cache.dat");
        AudioCacheMap screen = new AudioCacheMap(10, null);
        screen.setProgress("http://a/2.mp3", 2000, CacheItem.CacheStatus.STOPPED);
        screen.writeFile(app, "Screen_cache.dat");

        AudioCacheService service = join("Screen_cache.dat");
        // Waits for both loads and for audio_cache.dat to be gone from app storage after its
        // merge.
        runner.await(() -> received("LOADED", "FILENAME", "audio_cache.dat") != null
                && received("LOADED", "FILENAME", "Screen_cache.dat") != null
                && !app.getFileStreamPath("audio_cache.dat").exists());
        assertEquals(1000, service.getProgress("http://a/1.mp3"));
        assertEquals(2000, service.getProgress("http://a/2.mp3"));
        // Both entries survive the merge: the shared one keeps position 1000, and the screen one
        // keeps 2000 and STOPPED.
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getStatus("http://a/2.mp3"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        AudioCacheService service = join("First_cache.dat");
        String uri = base + "/track.mp3";
        service.download(uri, false, false, null);
        // The screen changes before the download runs; its reply names First_cache.dat.
        service.changeCurrentFile("Second_cache.dat");
        // Waits for the download and for a SAVED broadcast naming First_cache.dat, even though the
        // current file is now Second_cache.dat.
        runner.await(() -> received("DOWNLOADED", "FROM_URI", uri) != null && received("SAVED", "FILENAME", "First_cache.dat") != null);
        AudioCacheMap first = AudioCacheMap.readFile(app, "First_cache.dat");
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getStatus(uri));
        // The result reached only First_cache.dat, read back from disk here; the service's current
        // map has no entry for the URI.
        assertFalse(service.hasEntry(uri));
        assertTrue(new File(first.getFilePath(uri)).exists());
    }

    @Test
    public void mapDropsLeastRecentlyUsedPastCapacity() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each eviction as the key plus whether removing its file
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (name, path, ok) -> deleted.add(name + (ok ? " deleted" : " kept")));
        // Creates an empty file at the map's path for a and b, then marks each available.
        for (String key : new String[] {"http://h/a.mp3", "http://h/b.mp3"}) {
            File file = new File(map.getFilePath(key));
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
            map.setAvailable(key, true);
        }
        // Reading a's status counts as a use, which leaves b least recently used.
        map.getStatus("http://h/a.mp3");
        // A third key goes past capacity 2, so b is evicted with its file while a and its file
        // stay.
        map.setStatus("http://h/c.mp3", CacheItem.CacheStatus.QUEUED);
        assertEquals(List.of("http://h/b.mp3 deleted"), deleted);
        assertFalse(map.hasEntry("http://h/b.mp3"));
        assertFalse(new File(map.getFilePath("http://h/b.mp3")).exists());
        assertTrue(new File(map.getFilePath("http://h/a.mp3")).exists());
    }
}
