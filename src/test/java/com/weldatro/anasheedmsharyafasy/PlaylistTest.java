/*
 * Tests how the activity gets its playlist, and how a Playlist moves between tracks. A recorder
 * registered in setUp collects the playlist manager's local broadcasts as short strings, so tests
 * can assert the order of load, expand and save. Some tests write the playlist file by hand or
 * serve m3u and pls bodies from a local HttpServer. Others build a Playlist directly and step it
 * with next and previous. tearDown destroys any activity still alive and unregisters the recorder.
 */
package com.weldatro.anasheedmsharyafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The playlist file that the manager reads and saves in the app's files directory.
     */
    private static final String FILE = "Audio627107_playlist.json";
    /**
     * The titles the app's own playlist shows once it is expanded or loaded.
     */
    private static final List<String> TRACKS = Arrays.asList("First track", "Second track", "Third track");

    /**
     * Every controller a test launches, so that tearDown can take down those still alive.
     */
    private final List<ActivityController<Audio627107>> launched = new ArrayList<>();
    /** The manager's broadcasts, by the last part of their action and the status they carry. */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.STATUS");
            // Keeps the text after the action's last dot plus :status when the extra is present,
            // e.g. PLAYLIST_NOT_LOADED:NOT_FOUND.
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + (status != null ? ":" + status : ""));
        }
    };

    @Before
    public void setUp() {
        // reset must come first. It clears the LocalBroadcastManager singleton, and the recorder
        // has to register on the new one the app will use.
        Host.reset();
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all appear in a filter, so listing CATEGORY_DEFAULT lets
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // A live activity's receiver would answer the next test's broadcasts.
        for (ActivityController<Audio627107> controller : launched) {
            // Only controllers whose activity is not yet destroyed are taken down.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(recorder);
    }

    @Test
    public void firstLaunchExpandsAndSavesSecondLaunchLoads() {
        ActivityController<Audio627107> first = launch();
        // With no file yet, the manager reports NOT_FOUND, then expands the playlist and saves it,
        // in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(TRACKS, rows(first.get()));
        assertTrue(Host.app().getFileStreamPath(FILE).exists());

        first.pause().stop().destroy();
        // The first activity is destroyed and its remaining start intents are run, so the second
        // launch finds the saved file and loads it.
        Host.run();
        events.clear();
        Audio627107 second = launch().get();
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertEquals(TRACKS, rows(second));
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        // A timestamp 25 hours back (25 * 3600 * 1000 = 90,000,000 ms) makes the manager report
        // STALE and expand again.
        writeFile(System.currentTimeMillis() - 25 * 3600 * 1000L, 1);
        Audio627107 activity = launch().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(TRACKS, rows(activity));
    }

    @Test
    public void brokenFileEndsInErrorLoadingAndIsExpandedAgain() throws Exception {
        OutputStream out = Host.app().openFileOutput(FILE, 0);
        // An unclosed JSON array fails to parse, giving ERROR_LOADING.
        out.write("{\"items\": [".getBytes("UTF-8"));
        out.close();
        Audio627107 activity = launch().get();
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", events.get(0));
        assertEquals(TRACKS, rows(activity));
    }

    @Test
    public void offlineListIsBuiltAtOnceWithoutTheManager() {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the list is built without the manager, so no broadcast is
        // recorded and the stored status stays UNKNOWN.
        shadowOf(cm).setActiveNetworkInfo(null);
        Audio627107 activity = launch().get();
        assertEquals(TRACKS, rows(activity));
        assertTrue(events.isEmpty());
        assertEquals(PlaylistStatus.UNKNOWN, status());
    }

    @Test
    public void refreshShowsProgressWhileExpanding() {
        Audio627107 activity = launch().get();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        events.clear();
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded until the expand and save have run in
        // Host.run.
        assertTrue(refresh.isActionViewExpanded());
        Host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void m3uAndPlsLinksBecomeTheirStreams() throws Exception {
        // Port 0 lets the system choose a free port, which base reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The m3u body holds a comment line, a titled entry and a blank line. Both uris are kept,
        // so one link becomes two tracks.
        serve(server, "/radio.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/one\n\nhttp://127.0.0.1/two\n");
        serve(server, "/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1/three\nTitle1=Three\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.Expander expander = new Playlist.Expander("id", "name");
            // Four tracks go in. The m3u yields two streams and the pls one. gone.pls has no
            // context on the server, so it stays as given, and the file track is untouched: five
            // items out.
            Playlist playlist = expander.withTracks(
                    new String[]{base + "/radio.m3u", base + "/radio.pls", base + "/gone.pls", "track1.ogg"},
                    new String[]{"A", "B", "C", "D"}, new String[]{"", "", "", ""},
                    new String[]{"live", "live", "live", "file"}).build();
            List<String> uris = new ArrayList<>();
            for (AudioItem item : playlist.items) {
                uris.add(item.uri);
            }
            assertEquals(Arrays.asList("http://127.0.0.1/one", "http://127.0.0.1/two", "http://127.0.0.1/three",
                    base + "/gone.pls", "track1.ogg"), uris);
            // Both entries from the m3u keep the link's own title A. Item 2, from the pls, is
            // still a live stream.
            assertEquals("A", playlist.get(1).title);
            assertTrue(playlist.get(2).trackType.isLiveStream());
            assertEquals(Playlist.Expander.State.DONE, expander.state);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void handWrittenFileIsWhatTheListShows() throws Exception {
        // A current timestamp lets the hand-written file load as it is, with two rows titled from
        // it.
        writeFile(System.currentTimeMillis(), 2);
        Audio627107 activity = launch().get();
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertEquals(Arrays.asList("Hand 0", "Hand 1"), rows(activity));
    }

    @Test
    public void listPositionIsKeptAcrossRecreation() throws Exception {
        writeFile(System.currentTimeMillis(), 40);
        ActivityController<Audio627107> controller = launch();
        RecyclerView list = list(controller.get());
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(25, 0);
        layout(list);
        controller.recreate();
        Host.run();
        list = list(controller.get());
        layout(list);
        assertEquals(25, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void gotoCurrentTrackScrollsToThePlayingRowOrSaysNoneIsPlaying() throws Exception {
        writeFile(System.currentTimeMillis(), 40);
        Audio627107 activity = launch().get();
        RecyclerView list = list(activity);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        rows.scrollToPositionWithOffset(25, 0);
        layout(list);
        // Row 25 is tapped once it is in view. The list then goes back to the top, so
        // goto_current_track has somewhere to scroll.
        list.findViewHolderForAdapterPosition(25).itemView.performClick();
        Host.run();
        rows.scrollToPositionWithOffset(0, 0);
        layout(list);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        layout(list);
        assertTrue(rows.findFirstVisibleItemPosition() <= 25 && 25 <= rows.findLastVisibleItemPosition());

        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.run();
        rows.scrollToPositionWithOffset(0, 0);
        layout(list);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        layout(list);
        // With the player stopped, the item shows a toast and leaves the list at row 0.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows.findFirstVisibleItemPosition());
    }

    @Test
    public void nextAndPreviousWrapOnlyWhereTheRepeatModeSays() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        // Under the default repeat mode, completion at the last index (2) returns false and stays
        // put. A manual next still wraps to 0, and previous from 0 wraps to 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on completion, so the index stays 0; a manual next still moves on
        // to 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        // Index 3 is past the three items and gives null.
        assertNull(playlist.get(3));
    }

    @Test
    public void shuffleWalksTheShuffleOrder() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Order 2,0,1: from index 2, next goes to 0 and then 1. At 1, the order's end, completion
        // returns false, and previous goes back to 0.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // An order that no longer fits the items is drawn again, over all of them.
        playlist.items.add(new AudioItem("x.ogg", "X", "", AudioItem.TrackType.FILE));
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // Compared as sets, since only which indices appear is fixed, not their order.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(playlist.shuffleOrder));
    }

    @Test
    public void urisAreComparedInOneSpelling() {
        // normalizeUri trims spaces and a trailing slash and turns null into an empty string.
        assertEquals("http://host/a", AudioItem.normalizeUri("  http://host/a/ "));
        assertEquals("", AudioItem.normalizeUri(null));
        AudioItem a = new AudioItem("HTTP://Host/a/", "A", "", AudioItem.TrackType.FILE);
        AudioItem b = new AudioItem("http://host/a", "B", "", AudioItem.TrackType.FILE);
        // isSame matches uris that differ only in the case of scheme and host, whatever the
        // titles. It is false against null and against another uri with the same title.
        assertTrue(AudioItem.isSame(a, b));
        assertFalse(AudioItem.isSame(a, null));
        assertFalse(AudioItem.isSame(a, new AudioItem("http://host/b", "A", "", AudioItem.TrackType.FILE)));
    }

    private ActivityController<Audio627107> launch() {
        ActivityController<Audio627107> controller = Host.launch();
        launched.add(controller);
        return controller;
    }

    private static Playlist threeTracks() {
        Playlist.Builder builder = new Playlist.Builder(Host.app());
        builder.name = "test";
        // Only uris are given; the titles and the other arrays are passed as null.
        return builder.setTracks(new String[]{"1.ogg", "2.ogg", "3.ogg"}, null, null, null).build();
    }

    private static PlaylistStatus status() {
        return Audio627107_PlaylistManager.readStatus(Host.app());
    }

    /** A playlist file as a person would write it: only a time and the tracks. */
    private static void writeFile(long timestamp, int count) throws Exception {
        // Only timestamp and items with uri and title are written. For count 2 that is /0.mp3
        // titled Hand 0 and /1.mp3 titled Hand 1.
        StringBuilder json = new StringBuilder("{\"timestamp\": " + timestamp + ", \"items\": [");
        for (int i = 0; i < count; i++) {
            json.append(i > 0 ? "," : "").append("{\"uri\": \"http://127.0.0.1/").append(i)
                    .append(".mp3\", \"title\": \"Hand ").append(i).append("\"}");
        }
        OutputStream out = Host.app().openFileOutput(FILE, 0);
        out.write(json.append("]}").toString().getBytes("UTF-8"));
        out.close();
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // Answers every request with 200 and the UTF-8 byte length as the length, then closes
            // the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static RecyclerView list(Audio627107 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static void layout(RecyclerView list) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After idling, an explicit 480 by 800 measure and layout makes the list place rows for
        // its current scroll, which the view-holder and visible-position queries read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** The titles the list's rows show, as laid out on the screen. */
    private static List<String> rows(Audio627107 activity) {
        RecyclerView list = list(activity);
        layout(list);
        List<String> titles = new ArrayList<>();
        // Only rows the layout created are children, so the titles are what fits on screen, not
        // the whole playlist.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }
}
