/*
 * Drives the activity's context menu under Robolectric and checks that choosing a sound entry
 * makes a playlist track the device's default ringtone, notification or alarm sound, or ends in
 * the expected toast. Each test picks an entry through choose, where the menu item's group id
 * names the sound and its id is the playlist position. Host.run then lets the queued work finish,
 * and assertSet reads the default back from MediaStore. A local receiver registered in setUp
 * records each result action without its prefix, so a test can compare the exact sequence of
 * RINGTONE_SET and ERROR outcomes. Permission and write-settings answers are fed in through
 * shadowed system results.
 */
package com.weldatro.anasheedmsharyafasy;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Both result actions are built from this prefix, and the receiver strips it, so broadcasts
     * holds only the suffixes such as "ERROR".
     */
    private static final String PREFIX = "com.weldatro.anasheedmsharyafasy.SetRingtoneService.";
    private static final String[] WRITE = {WRITE_EXTERNAL_STORAGE};

    private Audio627107 activity;
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test and fills
     * in the order the broadcasts arrive.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Host.reset();
        activity = Host.launch().get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent whose categories are not all in the filter doesn't match it, so adding the
        // default category lets intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent with no categories also matches the filter, so this check records only
                // the broadcasts that carry the default category.
                if (intent.hasCategory(Intent.CATEGORY_DEFAULT)) {
                    broadcasts.add(intent.getAction().substring(PREFIX.length()));
                }
            }
        }, filter);
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultOfItsType() throws Exception {
        grant();
        // The asset tracks are numbered from 1, so positions 0, 1 and 2 are track1, track2 and
        // track3.
        choose(1, 0);
        choose(2, 1);
        choose(3, 2);
        Host.run();

        assertSet(1, asset(1));
        assertSet(2, asset(2));
        // Group 3 is the alarm entry, and it is checked as type 4, which is RingtoneManager's
        // alarm type (ringtone is 1 and notification is 2).
        assertSet(4, asset(3));
        // Three choices must give exactly three successes and no ERROR.
        assertEquals(Collections.nCopies(3, "RINGTONE_SET"), broadcasts);
        assertEquals("Third track is now the default sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteFileIsReadOverHttpAndACachedDownloadFirst() throws Exception {
        grant();
        byte[] served = {1, 2, 3};
        // Port 0 lets the system choose a free port, which is read back below to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any other path is not found
        server.createContext("/far.mp3", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The server answers /lost.mp3 with 404, so this choice must fail with one ERROR
            // broadcast and set nothing.
            choose(1, addTrack(base + "/lost.mp3", "file"));
            Host.run();
            assertEquals(Collections.singletonList("ERROR"), broadcasts);
            assertEquals("Could not set the sound.", ShadowToast.getTextOfLatestToast());
            assertNothingSet();
            choose(2, addTrack(base + "/far.mp3", "file"));
            Host.run();
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
        assertSet(2, served);

        // Nothing listens at this address: only the download can give the sound
        String uri = "http://127.0.0.1:9/kept.mp3";
        File download = new File(Host.app().getCacheDir(), "kept.mp3");
        Files.write(download.toPath(), new byte[]{4, 5});
        // The entry marks the unreachable URI as cached at the file just written, under the cache
        // name "audio_cache.dat", so the sound can only come from that file.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setPath(uri, download.getPath());
        cache.setCached(uri, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        choose(3, addTrack(uri, "file"));
        Host.run();
        assertSet(4, new byte[]{4, 5});
    }

    @Test
    public void storagePermissionRefusedLeavesNothingPendingGrantedFinishes() throws Exception {
        choose(1, 0);
        // -1 is PackageManager.PERMISSION_DENIED; the refusal must clear the pending position to
        // -1 so that no later grant sets the sound.
        answer(-1);
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingTrackIndex"));
        assertNothingSet();

        // Once refused, Android asks for the rationale before the next request
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE[0], true);
        // With the rationale flag set, the choice first shows a dialog, and its OK button starts
        // the permission request.
        choose(3, 0);
        clickOk();
        // Granting before the answer lets a later permission check agree with the granted result.
        grant();
        // 0 is PackageManager.PERMISSION_GRANTED, which completes the pending alarm choice for
        // track1.
        answer(0);
        Host.run();
        assertSet(4, asset(1));
    }

    @Test
    public void writeSettingsScreenGrantFinishesTheAction() throws Exception {
        grant();
        // MODE_ERRORED makes the write-settings check fail, so the dialog's OK opens the system's
        // manage-write-settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(2, 0);
        clickOk();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // The mode is set to allowed before the result comes back, so the activity's check after
        // returning passes and the notification is set.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Host.run();
        assertSet(2, asset(1));
    }

    @Test
    public void streamNoStorageAndNoPhoneEachEndInTheirToast() {
        grant();
        // A live stream is refused synchronously, so the toast is already there after choose idles
        // the looper.
        choose(2, addTrack("http://127.0.0.1:9/live", "live"));
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, 0);
        assertEquals("The alarm sound can't be set without external storage.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With PHONE_TYPE_NONE the ringtone entry is refused even though storage is mounted again.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    /**
     * Idling the main looper runs the dialogs, toasts and requests that the handler posts before
     * the test checks them.
     */
    private void choose(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the storage request as the system's dialog does, through the activity's result. */
    private void answer(int result) {
        // These are the extras the framework puts in a permission request's result: the asked-for
        // names and one result for each name.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", WRITE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // The recorded request is consumed here and sent back as a result, so each call answers
        // the next pending request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grant() {
        shadowOf(Host.app()).grantPermissions(WRITE);
    }

    private void writeSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    /**
     * Appends to the activity's own playlist and returns the new position, e.g. 3 after the three
     * bundled tracks.
     */
    private int addTrack(String uri, String type) {
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.items.add(new AudioItem(uri, "Added", "", AudioItem.TrackType.fromString(type)));
        return playlist.size() - 1;
    }

    /** The type's default is a MediaStore row flagged for it, in its public folder, with the bytes. */
    private void assertSet(int type, byte[] bytes) throws Exception {
        // Any type other than 1 or 2 is treated as the alarm, which covers type 4.
        String kind = type == 1 ? "ringtone" : type == 2 ? "notification" : "alarm";
        String folder = type == 1 ? "Ringtones/" : type == 2 ? "Notifications/" : "Alarms/";
        Uri uri = getActualDefaultRingtoneUri(Host.app(), type);
        ContentResolver resolver = Host.app().getContentResolver();
        // The column is named from the kind, e.g. is_alarm for type 4, and must be 1, with
        // relative_path set to the type's public folder.
        try (Cursor row = resolver.query(uri, new String[]{"is_" + kind, "relative_path"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(folder, row.getString(1));
        }
        assertArrayEquals(bytes, ByteStreams.toByteArray(resolver.openInputStream(uri)));
    }

    private void assertNothingSet() {
        // No started service and no default URI for types 1, 2 and 4 together mean the action left
        // no trace.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        for (int type : new int[]{1, 2, 4}) {
            assertNull(getActualDefaultRingtoneUri(Host.app(), type));
        }
    }

    private static byte[] asset(int track) throws Exception {
        // Reads the bundled bytes of trackN.ogg, with N counted from 1, for comparison with what
        // the default URI serves.
        return ByteStreams.toByteArray(Host.app().getAssets().open("Audio627107/playlist_1074140_828797_627107/track" + track + ".ogg"));
    }
}
