/*
 * Tests the download cache under Robolectric. Each run starts a local HTTP server on a free port
 * that serves one byte pattern as slow.mp3, a.mp3 and page.mp3. It also writes a playlist naming
 * those three tracks before any activity starts. Tests that call launch pick cache actions through
 * the activity's context-menu handler. They check the results through the cache broadcasts
 * collected in seen, the notification and player services, the item status and the files on disk.
 * The last two tests drive AudioCacheMap directly, with no activity or server.
 */
package com.weldatro.anasheedmsharyafasy;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.weldatro.anasheedmsharyafasy.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Filled in setUp with a varying pattern, so a byte-for-byte compare catches a missing or
     * shifted piece of the download.
     */
    private static final byte[] AUDIO = new byte[100000];
    /**
     * Shared start of the cache broadcast actions; the receiver strips it, so seen holds names
     * such as DOWNLOADED, DELETED or ERROR.
     */
    private static final String PREFIX = "com.weldatro.anasheedmsharyafasy.AudioCache.broadcast.";
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent.getAction().substring(PREFIX.length()));
        }
    };
    /**
     * Every cache broadcast received so far in this test, in order and never cleared, so contains
     * means it came at least once.
     */
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Audio627107 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
        // /slow.mp3 comes in small pieces over two seconds; /page.mp3 answers as a web page
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with the same 100000 bytes and that declared length; only the
        // Content-Type and the pacing differ by path.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            ex.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = ex.getResponseBody()) {
                // For slow.mp3, 100000 / 1000 gives 100 writes with a 20 ms pause each, about two
                // seconds, so progress and a cancel can be seen mid-transfer; 1000 divides the
                // length exactly, so no write runs past the array.
                int piece = path.equals("/slow.mp3") ? 1000 : AUDIO.length;
                for (int i = 0; i < AUDIO.length; i += piece) {
                    out.write(AUDIO, i, piece);
                    out.flush();
                    Thread.sleep(path.equals("/slow.mp3") ? 20 : 0);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A thread per exchange, so a slow transfer does not hold up another request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String items = "";
        for (String name : new String[] {"slow.mp3", "a.mp3", "page.mp3"}) {
            // The order here fixes the positions used by menu: slow.mp3 is 0, a.mp3 is 1 and
            // page.mp3 is 2.
            items += (items.isEmpty() ? "" : ",") + "{\"uri\":\"" + base + name + "\",\"title\":\"" + name + "\",\"trackType\":\"file\"}";
        }
        write("Audio627107_playlist.json", "{\"timestamp\":" + System.currentTimeMillis()
                + ",\"name\":\"Audio627107/playlist_1074140_828797_627107\",\"items\":[" + items + "]}");
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Must run before anything waits on seen, since the receiver is only registered here;
     * CATEGORY_DEFAULT is listed because an intent matches only if the filter holds every category
     * the intent carries.
     */
    private void launch() {
        activity = Host.launch().get();
        cache = Host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
    }

    /**
     * Imitates picking a context-menu entry: the item id is the row position and the group id the
     * action, used in these tests as 11 download and play, 12 download, 13 cancel, 18 restart and
     * 19 delete.
     */
    private void menu(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.run();
    }

    /**
     * Up to 200 rounds of Host.run and a 25 ms sleep, at least five seconds in all, then the
     * condition is asserted, so a timeout fails the test here.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Host.run();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void write(String name, String text) throws Exception {
        try (FileOutputStream out = Host.app().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private File cached(String uri) {
        return new File(cache.getItemPath(uri));
    }

    @Test
    public void downloadShowsProgressAndLandsInTheCache() throws Exception {
        launch();
        String uri = base + "slow.mp3";
        menu(12, 0);
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Passes once the notification shows some progress against a maximum equal to the 100000
        // bytes the server declared.
        await(() -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0
                    && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == AUDIO.length;
        });
        await(() -> seen.contains("DOWNLOADED"));
        assertTrue(cache.isCached(uri));
        assertEquals(new File(cache.getCacheDirectory()), cached(uri).getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(cached(uri).toPath()));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        launch();
        // the launch plays the first track, streamed; the second one plays once downloaded
        menu(11, 1);
        await(() -> seen.contains("DOWNLOADED"));
        AudioService player = Host.service(AudioService.class);
        await(() -> player.isPlaying() && player.getCurrentItem().uri.equals(base + "a.mp3"));
        assertFalse(player.isStreaming());
        // Asked again once the file is in the cache, it plays at once
        shadowOf(activity).clickMenuItem(R.id.stop);
        menu(11, 1);
        assertTrue(player.isPlaying());
    }

    @Test
    public void cancelStopsARunningDownloadAndKeepsNoFile() throws Exception {
        launch();
        String uri = base + "slow.mp3";
        menu(12, 0);
        // The cancel waits for DOWNLOADING, so it stops a running transfer rather than a queued
        // one.
        await(() -> cache.getItem(uri).status == CacheItemStatus.DOWNLOADING);
        menu(13, 0);
        await(() -> cache.getItem(uri).status == CacheItemStatus.CANCELLED);
        assertFalse(cached(uri).exists());
        // Neither the finished file nor a partial one with the .part suffix may be left.
        assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheFlags() throws Exception {
        launch();
        String uri = base + "a.mp3";
        menu(12, 1);
        await(() -> seen.contains("DOWNLOADED"));
        File file = cached(uri);
        menu(19, 1);
        await(() -> seen.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItemStatus.READY, cache.getItem(uri).status);
    }

    @Test
    public void restartResetsTheSavedPosition() {
        launch();
        cache.setItemProgress(base + "a.mp3", 5000);
        // Group 18 on row 1 must bring the saved 5000 back to 0 within the single Host.run of
        // menu.
        menu(18, 1);
        assertEquals(0, cache.getItem(base + "a.mp3").progress);
    }

    @Test
    public void indexIsMergedSavedAndLoadedAgain() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("http://old/track.mp3", "/x/old.mp3");
        old.setCached("http://old/track.mp3", true);
        // An index stored under Audio627107_cache.dat before launch; the launch must take its
        // entry into the cache service and remove that file.
        write("Audio627107_cache.dat", old.toJson());
        launch();
        File oldFile = Host.app().getFileStreamPath("Audio627107_cache.dat");
        await(() -> !oldFile.exists());
        assertTrue(AudioCacheService.isNotFound(Host.app(), "Audio627107_cache.dat"));
        assertTrue(cache.isCached("http://old/track.mp3"));
        cache.setItemProgress(base + "a.mp3", 1234);
        // Saving, then building a new service that selects the same cache, checks that both the
        // merged entry and the 1234 progress come back from the saved index.
        cache.saveCache("audio_cache.dat");
        Host.run();

        Host.reset();
        AudioCacheService fresh = Host.service(AudioCacheService.class);
        fresh.selectCache("audio_cache.dat", false);
        Host.run();
        assertTrue(fresh.isCached("http://old/track.mp3"));
        assertEquals(1234, fresh.getItem(base + "a.mp3").progress);
    }

    @Test
    public void aWebPageIsRefusedAndOfflineNothingIsQueued() throws Exception {
        launch();
        // page.mp3 is served as text/html, so its download must end in ERROR with no file kept.
        menu(12, 2);
        await(() -> seen.contains("ERROR"));
        assertEquals(CacheItemStatus.ERROR, cache.getItem(base + "page.mp3").status);
        assertFalse(cached(base + "page.mp3").exists());

        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device is offline, and the download choice must then queue
        // nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        menu(12, 1);
        assertFalse(cache.isPending(base + "a.mp3"));
        assertNotEquals(CacheItemStatus.QUEUED, cache.getItem(base + "a.mp3").status);
        // Nothing is downloading, so no download notification stays up
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void pastCapacityTheOldestFileIsDeletedAndReported() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a callback that logs each evicted key with its boolean result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            // Real temporary files give eviction something to delete; caching k2 makes three
            // entries for two places, so only the oldest, k0, goes.
            files[i] = File.createTempFile("track", ".mp3");
            map.setPath("k" + i, files[i].getPath());
            map.setCached("k" + i, true);
        }
        assertEquals(Arrays.asList("k0 true"), deleted);
        assertFalse(files[0].exists());
        assertTrue(files[1].exists());
        assertFalse(map.contains("k0"));
        assertTrue(map.isCached("k2"));
    }

    @Test
    public void mergeKeepsADownloadAndTakesTheNewerState() {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setPath("k", "/x/k.mp3");
        loaded.setCached("k", true);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        // newer knows k only by a status and n only by a progress; the merge must keep k's cached
        // path, take PLAYING and add n.
        newer.setStatus("k", CacheItemStatus.PLAYING);
        newer.setProgress("n", 42);
        loaded.mergeFrom(newer);
        assertTrue(loaded.isCached("k"));
        assertEquals("k.mp3", loaded.getFileName("k"));
        assertEquals(CacheItemStatus.PLAYING, loaded.getStatus("k"));
        assertEquals(42, loaded.getItem("n").progress);
    }
}
