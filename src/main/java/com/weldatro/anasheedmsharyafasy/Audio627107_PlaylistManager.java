/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist file, expands a loaded
 * playlist with tracks from string-array resources, and saves a playlist back to a file. Each job
 * reports its result through local broadcasts. Every status change goes through setStatus, which
 * also writes the status to SharedPreferences, so the static readStatus and
 * isLoading/isExpanding/isSaving helpers can check progress without a service instance. The static
 * currentPlaylist links the jobs: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it.
 * So EXPAND and SAVE depend on an earlier successful LOAD or a setCurrentPlaylist call. CANCEL is
 * caught in onStartCommand, before queuing, so it can flag a job that is already running.
 */
package com.weldatro.anasheedmsharyafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627107_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent and onStartCommand; each begins with the prefix returned
     * by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered with that manager in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Audio627107 segment, so getActionPrefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME = "com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preference file stores the last status under PREF_STATUS as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * A day. It applies only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so a playlist loaded by one service instance is still there for a later EXPAND or
     * SAVE, and for callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;


    public Audio627107_PlaylistManager() {
        // The name passed to IntentService is used to name its worker thread.
        super("Audio627107_PlaylistManager");
    }

    /**
     * Sets a max age of 0L, which turns off the staleness check in loadPlaylist, so a stored file
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio627107_PlaylistManager.ACTION_LOAD, null, context, Audio627107_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a Playlist only when the file loaded and is fresh; otherwise it returns null and
     * leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        // The new PlaylistFile is stored in the field before loading starts, so a CANCEL or
        // onDestroy that arrives during the load can mark it cancelled.
        playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before the read, so the file's age is measured from when loading
            // began.
            long now = System.currentTimeMillis();
            playlistFile.load(Audio627107_PlaylistManager.this, fileName);
            // A cancelled or FAILED load is reported here as ERROR_LOADING; onHandleIntent then
            // checks for cancellation and replaces this with CANCELLED_LOADING.
            boolean fileLoaded =
                    !playlistFile.isCancelled() &&
                            (playlistFile.state != Playlist.PlaylistFile.State.FAILED);

            if (fileLoaded) {
                long age = now - playlistFile.timestamp;
                // For example, a file stamped 25 h ago with a maxAge of a day is STALE and
                // yields null. A timestamp in the future (negative age) is also treated as
                // STALE.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // currentPlaylist and sends the broadcast.
                    AudioService.notifyPlaylistLoaded(playlist);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }


        return playlist;
    }

    /**
     * Returns UNKNOWN when no status is stored. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(
                Audio627107_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(Audio627107_PlaylistManager.PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(
                    Audio627107_PlaylistManager.PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()
            ));
        }
        return status;
    }

    /**
     * @return the action prefix common to all actions understood by
     * {@code Audio627107_PlaylistManager}.
     */
    public static String getActionPrefix() {
        return "com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an ERROR broadcast.
     * Otherwise it goes SAVING, then SAVED with PLAYLIST_SAVED, or ERROR_SAVING if the write
     * throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a new PlaylistFile held in the field. While status is
            // SAVING, onDestroy leaves this object's state untouched.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.save(Audio627107_PlaylistManager.this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted on every change, so the static readers in other components see
        // each change in order.
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                Audio627107_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(preferenceName, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows; a receiver that calls readStatus therefore sees it.
                spe.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers must call setStatus before this to
     * report the right reason. Null arguments leave their extras out.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted value, not a live instance, so they report the last status written,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as both loading and saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is set here, so every broadcast method depends on onCreate having
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, the file object is not touched, so the write can complete.
        if (status == PlaylistStatus.SAVING) {
            // if we're actually saving we allow the IO operation to finish
        }
        else if (playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.State.PENDING
                        || playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        // An expander is cancelled whenever it is pending or running, whatever the status.
        if (expander != null &&
                (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Builds the expanded playlist from the given string array resources.
    private Playlist expandPlaylist(Playlist loadedPlaylist, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        // A null Resources returns null; onHandleIntent then reports ERROR_EXPANDING.
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        // The expander is stored in the field before the arrays are read, so CANCEL or onDestroy
        // can cancel it while tracks are being built.
        expander = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.name);
        // An id of 0, the default when an extra is missing, makes getStringArray throw
        // Resources.NotFoundException.
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        Playlist.Expander currentExpander = expander;
        // Metadata is copied from the loaded playlist; only the tracks come from the four parallel
        // resource arrays.
        currentExpander.title = loadedPlaylist.title;
        currentExpander.description = loadedPlaylist.description;
        currentExpander.subtitle = loadedPlaylist.subtitle;
        currentExpander.category = loadedPlaylist.category;
        return currentExpander.withTracks(files, titles, descriptions, trackTypes).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            // postBroadcast is always true, so the loaded and expanded broadcasts are always sent.
            final boolean postBroadcast = true;

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the file name is checked, so isLoading is true while
                // this request is handled.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0L.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                boolean error = (fileName == null) || "".equals(fileName);

                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation takes precedence, even over a playlist that loaded. A cancelled
                    // expander left from an earlier EXPAND in this instance also counts.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (postBroadcast) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Broadcast that no playlist could be loaded
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status holds the reason loadPlaylist set; for example, a file older
                        // than maxAge sends STALE.
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // While EXPANDING, isLoading and isSaving both return true.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist loadedPlaylist = currentPlaylist;
                    // With no playlist loaded, the ERROR broadcast carries only the
                    // ERROR_EXPANDING status.
                    if (loadedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        final String playlistId = loadedPlaylist.id;
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        // This is false when the flag is absent or the name is empty. A null name
                        // passes, and then savePlaylist reports ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(fileName) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        // Only a CANCEL received before this point stops expansion here; a later
                        // one is seen through expander.isCancelled below.
                        boolean error = cancelled;

                        Playlist playlist = null;

                        if (error) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, loadedPlaylist.id);
                        } else {
                            playlist = expandPlaylist(loadedPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                        }
                        // A cancel already reported above is not reported again.
                        if (!error && expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion, while
                            // currentPlaylist and the broadcast use the expanded one.
                            AudioService.notifyPlaylistExpanded(loadedPlaylist);
                            if (postBroadcast) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so the status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else if (!error) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
            } else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null, savePlaylist replaces this status with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // job the worker is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf starts the service shutdown, which leads to onDestroy.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
