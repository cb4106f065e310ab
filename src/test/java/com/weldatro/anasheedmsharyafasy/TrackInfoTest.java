package com.weldatro.anasheedmsharyafasy;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.getProperty("line.separator");

    private ActivityController<Audio627107> controller;
    private Audio627107 activity;
    private HttpServer server;
    private final AtomicInteger pageRequests = new AtomicInteger();

    @Before
    public void setUp() {
        Host.reset();
        controller = Host.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsItsTagsAndHidesMissingOnes() throws Exception {
        // An asset is read through the APK's descriptor; its offset tells the assets apart
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        String path = playlist().folder + "/track1.ogg";
        long offset = activity.getAssets().openFd(path).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata("apk@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata("apk@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");

        Dialog dialog = showInfo(0);

        assertEquals("Dawn", text(dialog, R.id.title_text));
        assertEquals("Choir", text(dialog, R.id.artist_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("A short low tone.", text(dialog, R.id.description_text));
    }

    @Test
    public void untaggedFileFallsBackToThePlaylistTitle() throws Exception {
        Dialog dialog = showInfo(1);

        assertEquals("Second track", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        String uri = "http://127.0.0.1:9/far.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Far");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Away");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        int position = addTrack(uri, AudioItem.TrackType.FILE, "Remote");

        Dialog dialog = showInfo(position);

        assertEquals("Far", text(dialog, R.id.title_text));
        assertEquals("Away", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void liveStreamShowsItsServersFigures() throws Exception {
        int position = addTrack(serve(200, "<html><head><title>Status, v1</title></head>"
                + "<body>5,1,9,100,4,128,Morning &amp; Evening</body></html>"), AudioItem.TrackType.LIVE_STREAM, "Radio");

        Dialog dialog = showInfo(position);

        assertEquals("Radio" + NL + NL + "Morning & Evening", text(dialog, R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 9" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void failedPageShowsTheTitleAloneAndIsNotFetchedAgain() throws Exception {
        int position = addTrack(serve(404, "gone"), AudioItem.TrackType.LIVE_STREAM, "Radio");

        Dialog dialog = showInfo(position);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        select(position);
        assertNull(activity.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoad() throws Exception {
        // The load is held back so the dialog is cancelled while it is still pending
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        select(0);
        TrackInfoTask task = activity.trackInfoTask;

        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        for (Runnable r : held) {
            r.run();
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dialogSurvivesRecreationWithItsTextsAndScroll() throws Exception {
        StringBuilder description = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            description.append("Line ").append(i).append(NL);
        }
        int position = addTrack("http://127.0.0.1:9/long.mp3", AudioItem.TrackType.FILE, "Long");
        playlist().get(position).description = description.toString();
        Dialog dialog = showInfo(position);
        ScrollView scroll = (ScrollView) dialog.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        int scrollY = scroll.getScrollY();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog restored = ShadowDialog.getLatestDialog();
        System.out.println("DBG new=" + (controller.get() != activity) + " shown=" + ShadowDialog.getShownDialogs().size()
            + " managed=" + ReflectionHelpers.getField(controller.get(), "mManagedDialogs") + " oldShowing=" + dialog.isShowing()
            + " showing=" + controller.get().showingTrackInfo + " title=" + ReflectionHelpers.getField(controller.get(), "trackTitle"));
        assertTrue(restored.isShowing());
        assertTrue(restored != dialog);
        assertEquals("Long", text(restored, R.id.title_text));
        assertEquals(description.toString(), text(restored, R.id.description_text));
        assertTrue(scrollY > 0);
        assertEquals(scrollY, restored.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statusPageParsing() {
        StreamMetadata m = StreamMetadata.parse("<body>0,0,3,50,2,64,A, B and C</body>");
        assertEquals(0, m.online);
        assertEquals(2, m.uniqueListeners);
        assertEquals(64, m.bitrate);
        assertEquals("A, B and C", m.getStreamTitle());
        assertEquals("", StreamMetadata.parse("<body>1,1,1,1,1,56,</body>").getStreamTitle());
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<body>Not found</body>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<body>1,1,x,1,1,56,T</body>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("1,1,1"));
    }

    private Playlist playlist() {
        return ReflectionHelpers.getField(activity, "playlist");
    }

    private int addTrack(String uri, AudioItem.TrackType type, String title) {
        playlist().items.add(new AudioItem(uri, title, "", type));
        return playlist().size() - 1;
    }

    /** A stream server on this machine whose 7.html answers with the status and body. */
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
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void select(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses "Track info", waits for the load off the main thread, and returns the info dialog. */
    private Dialog showInfo(int position) throws Exception {
        select(position);
        TrackInfoTask task = activity.trackInfoTask;
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(activity.showingTrackInfo);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
