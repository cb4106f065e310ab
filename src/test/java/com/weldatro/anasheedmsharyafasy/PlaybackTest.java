/*
 * Drives the player through the activity's own controls, options menu and context menu, then
 * checks both the screen and the single AudioService instance that Host keeps. Each helper that
 * acts on the UI calls Host.run afterwards, so start intents the app records reach the service
 * before any assertion. Time moves with pass, which idles the main looper for a span of virtual
 * time. Host.device makes every source report 10000 ms, so eleven seconds is enough for a track to
 * end. setUp resets static state, launches from the launcher intent, and stops whatever that
 * launch played.
 */
package com.weldatro.anasheedmsharyafasy;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private ActivityController<Audio627107> controller;
    private Audio627107 activity;

    @Before
    public void setUp() {
        Host.reset();
        launch(null);
        // Every test starts from a stopped player, whatever the launch played.
        menu(R.id.stop);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);
        assertEquals("Second track", text(R.id.track_title));
        // 0:10 is the 10000 ms that Host.device reports for every source.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        pass(3.5);
        // 3.5 s of looper time reads as 0:03 on the label. The seek bar's progress is in ms, so
        // 3500 / 1000 gives 3.
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3, ((SeekBar) view(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        pass(2);
        click(R.id.pause);
        int position = service().getCurrentPosition();
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        pass(0.5);
        // Half a second into the pause the current time is hidden, the off phase of the blink.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("First track", service().getNowPlayingText());
        // The half second while paused does not count.
        assertTrue(Math.abs(service().getCurrentPosition() - position) < 100);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void nextPreviousAndMenuStop() {
        tapRow(0);
        // From the first track, next twice lands on the third, so one prev comes back to the
        // second.
        click(R.id.next);
        assertEquals("Second track", text(R.id.track_title));
        click(R.id.next);
        click(R.id.prev);
        assertEquals("Second track", service().getNowPlayingText());
        assertTrue(service().isPlaying());
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calling the listener with fromUser true acts as a user drag to 7000 ms. Host.run then
        // delivers the seek that the activity sends.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        Host.run();
        assertEquals(7000, service().getCurrentPosition());
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void modesChangeFromIndicatorsAndMenuAndAreKept() {
        // The first tap on the repeat indicator gives ONE_TRACK, and a second tap gives
        // ALL_TRACKS, as repeatAllWrapsToTheFirst relies on.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        menu(R.id.shuffle_mode_on);
        // The repeat mode is kept by its enum name under REPEAT_MODE in this preferences file.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.weldatro.anasheedmsharyafasy.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        // The activity is destroyed and launched again, so the modes must come back from what was
        // kept, into both the menu's checks and the service's playlist.
        controller.pause().stop().destroy();
        launch(null);
        // onPrepareOptionsMenu is called by hand so the check marks reflect the restored modes
        // before they are read.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
    }

    @Test
    public void aTrackThatEndsMovesOnAndTheLastStops() {
        tapRow(1);
        // 11 s passes the 10 s track, so the second completes and the third plays. Another 11 s
        // ends the third, the last, and with the default repeat mode the player stops.
        pass(11);
        assertEquals("Third track", text(R.id.track_title));
        pass(11);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void repeatOneReplaysTheTrack() {
        // With ONE_TRACK the finished third track plays again instead of stopping.
        click(R.id.indicator_repeat);
        tapRow(2);
        pass(11);
        assertTrue(service().isPlaying());
        assertEquals("Third track", service().getNowPlayingText());
    }

    @Test
    public void repeatAllWrapsToTheFirst() {
        // Two taps give ALL_TRACKS, so completion of the last track wraps to the first.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        tapRow(2);
        pass(11);
        assertTrue(service().isPlaying());
        assertEquals("First track", text(R.id.track_title));
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        click(R.id.indicator_shuffle);
        Playlist playlist = service().getPlaylist();
        // shuffleOrder holds item indices. Starting at its first entry, completion moves to its
        // second entry rather than to the next row.
        tapRow(playlist.shuffleOrder.get(0));
        pass(11);
        assertEquals((int) playlist.shuffleOrder.get(1), playlist.getCurrentIndex());
        assertEquals(playlist.get(playlist.shuffleOrder.get(1)), service().getCurrentItem());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheSelectedTrack() {
        tapRow(0);
        assertEquals("Listening to First track", share());
        menu(R.id.stop);
        // After stop, share still names the selected track.
        assertEquals("Listening to First track", share());
        service().getPlaylist().setCurrentIndex(-1);
        // With no current index, the text falls back to Audio, the title the action bar shows.
        assertEquals("Listening to Audio", share());
        // An http uri makes the service stream the track, and the share text then puts the uri
        // after the title.
        service().getPlaylist().get(1).uri = "http://127.0.0.1/b.ogg";
        tapRow(1);
        assertTrue(service().isStreaming());
        assertEquals("Listening to Second track http://127.0.0.1/b.ogg", share());
    }

    @Test
    public void contextMenuSharesTheTrack() {
        // The menu item's id is the row and its group picks the action; the assertions in this
        // class show which group does what.
        contextItem(4, 2);
        assertEquals("Listening to Third track", sent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theNotificationReopensTheActivityWhichKeepsPlaying() {
        tapRow(1);
        pass(2);
        // The foreground notification's content intent carries fromNotification. Relaunching with
        // it must show the service's track and position rather than starting over.
        PendingIntent pending = shadowOf(service()).getLastForegroundNotification().contentIntent;
        Intent intent = shadowOf(pending).getSavedIntent();
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        controller.pause().stop().destroy();
        launch(intent);
        // 2 s were played before leaving, so the position still reads 2 whole seconds.
        assertEquals(2, service().getCurrentPosition() / 1000);
        assertEquals("Second track", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void reopeningFromTheLauncherKeepsWhatIsPlaying() {
        tapRow(1);
        pass(2);
        controller.pause().stop().destroy();
        // Offline the list is built at once, so it is there when the player connects
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Unlike a fresh launch, which plays the first track, launching while a track plays must
        // keep that track and its position.
        launch(null);
        assertEquals("Second track", service().getNowPlayingText());
        assertEquals(2, service().getCurrentPosition() / 1000);
    }

    @Test
    public void leavingAndComingBackWhileATrackLoadsStillStartsIt() {
        // Sources now take 3000 ms to prepare, so the activity leaves and returns while the second
        // track is still loading. 4 s later it must be playing.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 3000));
        tapRow(1);
        // stop, then restart and resume, run the background and foreground callbacks without
        // destroying the activity.
        controller.pause().stop().restart().resume();
        Host.run();
        pass(4);
        assertTrue(service().isPlaying());
    }

    @Test
    public void comingBackAfterTheTrackChangedKeepsTheServicesTrack() {
        tapRow(1);
        // Home: the playlist file is saved with the second track current
        controller.pause().stop();
        Host.run();
        // While the activity is stopped the track ends and the service moves to the third. On
        // return the index must stay 2, not go back to the saved second track.
        pass(11);
        assertEquals("Third track", service().getNowPlayingText());
        controller.restart().resume();
        Host.run();
        assertEquals(2, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() {
        // With this uri the first track cannot be played. The title line then shows the error, and
        // the player stays stopped with Play visible.
        service().getPlaylist().get(0).uri = "missing.ogg";
        tapRow(0);
        assertEquals("Unable to play First track", text(R.id.track_title));
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void contextMenuPlaysPausesRestartsAndStops() {
        contextItem(14, 1);
        assertEquals("Second track", service().getNowPlayingText());
        pass(3);
        contextItem(16, 1);
        assertTrue(service().isPaused());
        // Restart while paused 3 s in sets the position back to 0, and play resumes from there.
        contextItem(18, 1);
        assertEquals(0, service().getCurrentPosition());
        contextItem(14, 1);
        assertTrue(service().isPlaying());
        contextItem(17, 1);
        assertTrue(service().isStopped());
    }

    @Test
    public void aTrackOfAnotherPlaylistWaitsForItThenPlays() {
        // The service holds another playlist when a download for this one ends, as "download and
        // play" then sends this PLAY.
        Playlist.Builder other = new Playlist.Builder(activity);
        other.name = "another";
        // The service is given a different playlist, so the PLAY below names a playlist it does
        // not hold.
        service().setPlaylist(other.build());
        Intent play = new Intent(service().getPlayAction(), null, activity, AudioService.class);
        play.putExtra("com.weldatro.anasheedmsharyafasy.extra.TRACK_INDEX", 2);
        play.putExtra("com.weldatro.anasheedmsharyafasy.extra.PLAYLIST_ID", "Audio627107/playlist_1074140_828797_627107");
        play.putExtra("com.weldatro.anasheedmsharyafasy.extra.TITLE", "Third track");
        // The PLAYLIST_LOAD_INTENT extra wraps the load intent for the saved playlist file in a
        // PendingIntent.
        play.putExtra("com.weldatro.anasheedmsharyafasy.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1,
                Audio627107_PlaylistManager.createLoadIntent(activity, "Audio627107_playlist.json"), 0));
        // onStartCommand is called directly. The title is taken at once, but the track is not
        // prepared while its playlist is missing.
        service().onStartCommand(play, 0, 99);
        assertEquals("Third track", service().getNowPlayingText());
        assertFalse(service().isPrepared());
        // Without the saved file the activity expands the playlist, and the service asks again.
        assertTrue(activity.deleteFile("Audio627107_playlist.json"));
        Host.run();
        assertTrue(service().isPlaying());
        // The service ends up holding this activity's playlist, at the requested index 2.
        assertEquals("Audio627107/playlist_1074140_828797_627107", service().getPlaylist().id);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    private void launch(Intent intent) {
        // A null intent uses the launcher's own intent. Either way Host.launch has run the start
        // intents before the controller is kept.
        controller = intent != null ? Host.launch(intent) : Host.launch();
        activity = controller.get();
    }

    private AudioService service() {
        return Host.service(AudioService.class);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Each UI helper calls Host.run after acting, so start intents the action caused are delivered
     * before the caller asserts.
     */
    private void click(int id) {
        view(id).performClick();
        Host.run();
    }

    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row not laid out, so the positions
        // tapped must be on screen.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.run();
    }

    private void contextItem(int group, int position) {
        // The RoboMenuItem carries the row as its id and the action as its group, and is handed to
        // onContextItemSelected without opening a context menu.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.run();
    }

    private void pass(double seconds) {
        // Idles the main looper for that span of virtual time, so posted updates and completions
        // run; 3.5 becomes 3500 ms.
        ShadowLooper.idleMainLooper((long) (seconds * 1000), TimeUnit.MILLISECONDS);
        Host.run();
    }

    private Intent sent() {
        // This is the next activity intent the app started; share reads EXTRA_TEXT from it.
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    private String share() {
        menu(R.id.share);
        return sent().getStringExtra(Intent.EXTRA_TEXT);
    }
}
