/*
 * Checks the track info dialog that the activity shows for a playlist entry chosen in context menu
 * group 6. For bundled and remote files the dialog shows tags read through MediaMetadataRetriever.
 * For live streams it shows figures parsed from the stream server's 7.html status page. showInfo
 * selects the entry, waits on the activity's trackInfoTask, then idles the main looper so the
 * result reaches the dialog. Other tests hold back the async executor to cancel a pending load or
 * to recreate the activity mid-load, and the last test calls StreamMetadata.parse directly.
 */
package com.weldatro.anasheedmsharyafasy;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line texts are joined with the platform separator, so they match whatever
     * separator the activity uses to build them.
     */
    private static final String NL = System.getProperty("line.separator");

    private ActivityController<Audio627107> controller;
    private Audio627107 activity;
    private HttpServer server;
    /**
     * Counts hits on the status page, which proves that a failed page is not requested a second
     * time.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();

    @Before
    public void setUp() {
        Host.reset();
        controller = Host.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Only tests that call serve create a server.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsItsTagsAndOnlyThoseItHas() throws Exception {
        // The retriever reads an asset through the APK's descriptor; the offset tells assets apart
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // The key must match the transform above, so it is built from track1.ogg's start offset
        // inside the APK.
        String apk = "apk@" + activity.getAssets().openFd(playlist().folder + "/track1.ogg").getStartOffset();
        addMetadata(apk, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        addMetadata(apk, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");

        Dialog dialog = showInfo(0);
        assertEquals("Dawn", text(dialog, R.id.title_text));
        assertEquals("Choir", text(dialog, R.id.artist_text));
        assertTrue(shown(dialog, R.id.artist_heading));
        // Only the title and artist were given, so the album heading stays hidden while the artist
        // heading shows.
        assertFalse(shown(dialog, R.id.album_heading));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        String uri = "http://127.0.0.1:9/far.mp3";
        // Robolectric's retriever shadow keys metadata by the data source string, so the tags come
        // back without any connection to this port.
        addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Far");
        addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Away");
        addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = showInfo(addTrack(uri, "file"));
        assertEquals("Far", text(dialog, R.id.title_text));
        assertEquals("Away", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertFalse(shown(dialog, R.id.artist_text));
    }

    @Test
    public void liveStreamShowsItsServersFigures() throws Exception {
        // The body's fields are, in order, listeners, online flag, peak, maximum, unique listeners
        // and bitrate; the stream title is everything after the sixth comma.
        Dialog dialog = showInfo(addTrack(serve(200, "<html><head><title>Status, v1</title></head>"
                + "<body>5,1,9,100,4,128,Morning &amp; Evening</body></html>"), "live"));

        // The title shows the entry's own title, then a blank line, then the stream title with
        // &amp; decoded to &.
        assertEquals("Added" + NL + NL + "Morning & Evening", text(dialog, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 9" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void failedPageShowsTheTitleAloneAndIsNotFetchedAgain() throws Exception {
        // The 404 page gives no figures, so only the title is shown.
        int position = addTrack(serve(404, "gone"), "live");
        Dialog dialog = showInfo(position);
        assertEquals("Added", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        // Selecting the same entry again starts no task, and the server has still seen one
        // request.
        select(position);
        assertNull(activity.trackInfoTask);
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() {
        // The load is held back, so the dialog is cancelled while it is pending
        List<Runnable> held = new ArrayList<>();
        // Each async task is kept in the list instead of running, so the load stays pending until
        // the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        select(0);
        TrackInfoTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        // The held load runs only after the cancel, so its result must be dropped and the task
        // left cancelled.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void progressDialogOfABundledTrackSurvivesRecreationWhileThePlaylistLoads() {
        // This executor drops every task, so no async work such as the track info load runs until
        // the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        select(0);
        controller.recreate();
        Audio627107 recreated = controller.get();
        // The framework restores the progress dialog before the playlist is loaded again
        recreated.showDialog(3);
        Host.run();
        // After Host.run loads the playlist again, the restored progress dialog is gone and the
        // three bundled tracks are listed.
        assertNull(shadowOf(recreated).getDialogById(3));
        assertEquals(3, ((RecyclerView) recreated.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void dialogSurvivesRecreationWithItsTextsAndScroll() throws Exception {
        // 200 lines make the text taller than the scroll view, so a scroll of 300 is possible.
        String description = String.join(NL, Collections.nCopies(200, "Line"));
        int position = addTrack("http://127.0.0.1:9/long.mp3", "file");
        playlist().get(position).description = description;
        showInfo(position).findViewById(R.id.scrollview).scrollTo(0, 300);

        controller.recreate();
        Audio627107 recreated = controller.get();
        // The flag survives recreation, which tells the new activity that the info dialog was
        // showing.
        assertTrue(recreated.showingTrackInfo);
        // Robolectric's activity keeps showDialog's dialogs itself and saves none, so the test
        // plays the framework's restore of the managed dialog that was showing
        recreated.showDialog(2);
        // Idling for 100 ms lets delayed main-thread work run, so the restored text and scroll are
        // in place before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals("Added", text(restored, R.id.title_text));
        assertEquals(description, text(restored, R.id.description_text));
        assertEquals(300, restored.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statusPageParsing() {
        // The second field is the online flag (0 here) and the sixth is the bitrate (64); commas
        // after the sixth field stay in the title.
        StreamMetadata m = StreamMetadata.parse("<body>0,0,3,50,2,64,A, B and C</body>");
        assertEquals(0, m.online);
        assertEquals(64, m.bitrate);
        assertEquals("A, B and C", m.getStreamTitle());
        // Nothing after the sixth comma gives an empty title rather than the shared empty result.
        assertEquals("", StreamMetadata.parse("<body>1,1,1,1,1,56,</body>").getStreamTitle());
        // A page without the numeric fields, or with a non-number such as "x" in one, returns the
        // shared empty instance.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<body>Not found</body>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<body>1,1,x,1,1,56,T</body>"));
    }

    private Playlist playlist() {
        return ReflectionHelpers.getField(activity, "playlist");
    }

    private int addTrack(String uri, String type) {
        playlist().items.add(new AudioItem(uri, "Added", "", AudioItem.TrackType.fromString(type)));
        return playlist().size() - 1;
    }

    /** A stream server on this machine whose 7.html answers with the status and page. */
    private String serve(int status, String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream URI uses the same host and port as the status page, so the info load can find
        // 7.html there.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void select(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 is the track info entry, and the item's id is the playlist position.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses "Track info", waits for the load off the main thread, and returns the info dialog. */
    private Dialog showInfo(int position) throws Exception {
        select(position);
        // The task can be null, and then there is no load to wait for.
        if (activity.trackInfoTask != null) {
            // Blocks the test thread until the background load ends, failing with a timeout after
            // 10 seconds.
            activity.trackInfoTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
