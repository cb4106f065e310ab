/*
 * Displays one playlist of audio tracks in a list with transport controls, a seek bar and shuffle
 * and repeat indicators, while playback and track downloads run in two bound services. The
 * playlist is either built at once from resource arrays in onCreate or comes from a playlist
 * manager service, whose local broadcasts swap a loaded or expanded list into the activity and
 * sync it to the player service. The fields playlist and audioService are the shared state: when
 * the player already plays the same list, the activity adopts the service's instance, so both
 * share one current index and one shuffle order. Services are bound and receivers registered in
 * onStart and released in onStop, and the player and playlist broadcasts keep the controls, title,
 * seek bar and list rows current. A context menu on each row adds a track info dialog, sharing,
 * download actions and setting a track as ringtone, notification sound or alarm sound behind two
 * permission steps.
 */
package com.weldatro.anasheedmsharyafasy;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and also the adapter's row click
 * listener and context menu listener, which is why refreshAdapter passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio627107 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean initialFlag = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Created in onCreate with a LinearLayoutManager. Its adapter is created later in
     * refreshAdapter, so code that reads getAdapter() checks for null first.
     */
    protected RecyclerView recyclerView;
    /**
     * Supplies the first fully visible row to saveListPosition and takes the scroll targets from
     * restoreListPosition and from the go-to-current-track menu item.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * All three receivers below register with this local manager, so they only receive broadcasts
     * sent inside the app's own process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private boolean retainingInstance;
    /**
     * Set when showRefreshAction runs before onCreateOptionsMenu has stored refreshMenuItem.
     * onCreateOptionsMenu then expands the item, and the flag survives recreation through the
     * saved state.
     */
    private boolean progressPending;
    /**
     * True only for an expandable playlist; while it is false, onCreateOptionsMenu removes the
     * refresh item altogether.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu is created, and whenever the refresh item was removed, which is
     * why showRefreshAction falls back to progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters and clears it, so the null checks prevent a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The play and pause buttons are looked up on first use and kept; updatePlayPauseButtons shows
     * exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * seekBar and titleView are set to null in onStop, so the next updateTrackViews or
     * setTitleText looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast is created on first use and reused, so showToast changes its text and shows it
     * again instead of making a new toast for every message.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * accentColor tints the play, pause, previous and next buttons, the title and time labels, and
     * an active shuffle or repeat indicator; inactiveColor tints the indicators in their off
     * state. Both start with the same constant and are replaced by applyThemeColors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int displayRotation = -1;

    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. autoPlayTrack
     * comes from the AutoPlayTrack intent extra and is -1 when none was given. Whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and the service consumes
     * and clears these values.
     */
    private boolean shouldAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * serviceBinding is set before bindService, so a second onStart does not bind again while the
     * connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private CacheController serviceHandle;
    private AudioService audioService;
    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects;
     * onStart binds only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list shown by the adapter. It is replaced by a manager broadcast, by a fresh build in
     * onCreate, or by the service's own instance when onServiceConnected finds the service playing
     * the same list.
     */
    private Playlist playlist;
    /**
     * Whether the playlist goes through the playlist manager's load, expand and save cycle;
     * computed from Playlist.isExpandable and kept across recreation in the saved state.
     */
    private boolean playlistExpandable;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags gate the set-as and share entries of the row context menu and the matching cases
     * in onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    /**
     * When true, the share item is pinned to the toolbar with its icon; when false, it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Describes a pending set-as request: the context menu group (1 ringtone, 2 notification, 3
     * alarm) and the row it applies to, both -1 when none is pending. They carry the request
     * across the write-settings screen and the storage permission prompt, and every path that ends
     * a request resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The last text passed to setTitleText, kept in the saved state. Comparisons with the no_track
     * string decide whether text from the service may replace it.
     */
    private String statusText;

    /**
     * The running track info loader, if any; it is cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being loaded. It is saved in the instance state, so a recreated
     * activity reopens the progress dialog and its loader starts again.
     */
    AudioItem trackInfoItem;
    /**
     * Uri of the last live stream whose metadata came back null or empty; a later info request for
     * the same uri skips the load. It is written from a loader callback, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog (id 2) should be visible; its OK button and its cancel listener
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Content of the info dialog; onPrepareDialog hides every section whose text is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and applied again
     * once the dialog has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * it is null until that dialog has been created.
     */
    private View trackInfoView;

    /**
     * Index of this class in the activity_000_classes array, or -1 when not found; it picks the
     * parent title used in share text when no track text is available.
     */
    int parentClassIndex = -1;

    /**
     * Phase of the blink; it flips after each tick, so the time label alternates between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Posts dialog changes from loader callbacks to the thread that constructs the activity.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time while playback is paused
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            // The time label is looked up on first use elsewhere, so the tick does nothing until
            // setCurrentTimeText has found it; stopStatusBlink restores visibility when blinking
            // ends.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Repaints the seek bar and the elapsed time once a second while the service plays. It posts
     * itself again only while isPlaying is true, so it stops on its own after a pause or stop, and
     * updateTrackViews starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position to report, so the label
                    // falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs once the player binding completes, which is after onStart or playTrackAt has returned.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The binder holds a reference that may yield null, so every use below checks
            // audioService first.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The controls are repainted as soon as the service is known, before any playlist
            // handover below.
            updateTrackViews();

            // Coming back to a paused track of this list restarts the blinking of the time label.
            if (audioService != null && isThisPlaylistPlaying()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startStatusBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already plays the same playlist, the activity takes over
                    // the service's instance. Both then share one current index and one shuffle
                    // order. A track still loading keeps the start it was asked for.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        if (audioService.getPlayerState() != AudioService.PlayerState.Preparing) {
                            audioService.setPlayWhenPrepared(false);
                        }
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service that holds no list, or an empty one, takes the activity's list
                    // with autoplay off and start position 0, so nothing plays until asked.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenPrepared(false);
                }

                // An explicit track from the launch intent wins over plain autoplay of track 0.
                // Both flags are cleared so the refreshAdapter path does not start playback a
                // second time. As there, autoplay never interrupts what the service is playing.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isThisPlaylistPlaying();
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // The icons follow the saved modes, which can differ from the modes the service holds.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until a new connection
            // arrives or onDestroy runs.
            serviceBound = false;
        }
    };

    /**
     * Runs once the cache service binding completes; it selects the shared cache index file and
     * queues a merge of an older per-activity cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The sync does nothing while no cache service is bound, since CacheSyncTask needs
            // audioCacheService, so it is started again here.
            startCacheSync();

            AudioCacheService cacheService = audioCacheService;
            String cacheName = "audio_cache.dat";
            if (cacheName.length() > 0) {
                // With no index loaded yet the shared file is selected directly; with one loaded,
                // only a different file name causes a switch.
                if (cacheService.cache != null) {
                    if (!cacheName.equals(cacheService.currentFileName)) {
                        // An index held without a file name goes straight to loading. An index
                        // tied to another file is written first, so its entries reach disk before
                        // the switch.
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.selectCache(cacheName, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.selectCache(cacheName, false);
                        }
                    }
                } else {
                    cacheService.selectCache(cacheName, false);
                }
            }

            // Merge the older per-activity cache into the shared one
            String activityCacheName = "Audio627107_cache.dat";
            // The merge runs only when isNotFound reports the older file present and it is not the
            // file already selected; the loader gets that file name together with the
            // merge-and-delete flag.
            if (activityCacheName.length() > 0 && !AudioCacheService.isNotFound(cacheService, activityCacheName)
                    && !activityCacheName.equals(cacheService.currentFileName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME", activityCacheName);
                intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service only clears state; the next onStart binds again because
            // cacheBound is false.
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /**
     * Holds the saved shuffle and repeat modes. The scroll position goes to getPreferences
     * instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.weldatro.anasheedmsharyafasy.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when nothing is saved and null only when no preferences object exists.
     * valueOf throws IllegalArgumentException if the stored text names no ShuffleMode constant.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            return Playlist.ShuffleMode.valueOf(settings.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Works like the shuffle reader, with OFF as the default when no repeat mode has been saved.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            return Playlist.RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * The saved preference wins. The playlist's mode, then the service's, then SEQUENTIAL are used
     * only when readSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Uses the same order as resolveShuffleMode: saved preference, then playlist, then service,
     * then OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode result = readSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, the player state and the current index. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is completely visible, for example in an empty list, and
            // is saved as 0.
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved; refreshAdapter calls this after
     * each list swap.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int oldPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(oldPosition);
            }
        }
    }

    /**
     * False when either side is null; otherwise isSamePlaylist decides, so the two instances need
     * not be identical.
     */
    private boolean isThisPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant; from API 23 on, the user must
     * allow it on a settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE hides the
     * ringtone entry and refuses to set a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Paths are relative to the cache service's directory; the result is false without a bound
     * cache service or with a null or empty path.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * The assignment inside the condition refreshes seekBar on every call, which matters because
     * onStop clears it. With the service on this list the controls show its position and duration;
     * otherwise they return to an idle state.
     */
    private void updateTrackViews() {
        if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
            if (audioService != null && isThisPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if no title view has been found, no status is
                    // known, or the status still reads no_track, so error or broadcast text stays
                    // visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    String time = "0:00";
                    // The position is read once and used for both the bar and the label; -1 resets
                    // the bar to 0.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);

                    time = "0:00";
                    position = audioService.getDuration();
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    }
                    setTotalTimeText(time);

                    // Starts the once-a-second progressUpdater, which goes on only while playback
                    // does.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // onProgressChanged also fires for setProgress calls from the updater and from
                // broadcasts, so only changes with fromUser set seek; without that check the
                // player would seek to its own position every second.
                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Not used
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Not used
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // The label follows the drag even when another list is playing,
                                // but only playback of this list is moved.
                                if (isThisPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                };

                seekBar.setOnSeekBarChangeListener(seekBarListener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: seeking disabled, play button shown, both times at zero, the
                // no_track title, no blinking, and the rows redrawn for that state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise. The flag is forced to false unless the service
     * plays this list, so a different list playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean audioPlaying) {
        audioPlaying = audioPlaying && isThisPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(audioPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(audioPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 0xFFFFFFFF is the int -1, so onCreate's call with -1 takes the theme branch and reads the
     * accent from the toolbar theme; any other toolbar text color becomes the accent as it is.
     * inactiveColor is the theme's secondary color, with the accent passed as fallback.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == 0xFFFFFFFF) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledAttributes(this, themeRes));
            }
        } else {
            accentColor = textColor;
        }

        inactiveColor = accentColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledAttributes(this, themeRes), accentColor);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if(iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if(iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if(iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by which; back or a touch outside goes
     * to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Used while system settings may not be written yet. OK opens the write-settings screen for
     * this package with request code 50, and onActivityResult resumes the stored request; cancel,
     * back or any other button drops it.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings action needs the package uri so the screen opens for this
                        // app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.weldatro.anasheedmsharyafasy"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * type is a RingtoneManager constant. Checks run in order: external storage mounted, playlist
     * present, valid item, not a live stream, and phone service for ringtones only; each failure
     * shows a toast. On success SetRingtoneService gets the item, the folder and the type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int type) {
        AudioItem item = null;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.get(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSetAsLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds need no phone; only a ringtone on a device
                        // without phone service is refused.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.weldatro.anasheedmsharyafasy.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.weldatro.anasheedmsharyafasy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.weldatro.anasheedmsharyafasy.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSetAsLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type is the context menu group 1, 2 or 3 and doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back. With the storage permission already held
     * the track is set at once; otherwise a rationale dialog or the system prompt comes first.
     */
    private void setAsWhenPermitted(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still holds type here, since only the
                                // negative, other and cancel paths reset it.
                                ActivityCompat.requestPermissions(Audio627107.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Group 3 becomes TYPE_ALARM (4) because setTrackAs and getSetAsLabel take the
            // RingtoneManager types 1, 2 and 4. Passing 3 would make getSetAsLabel throw on the
            // error paths.
            switch (type) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request finished synchronously, so nothing stays pending.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * The view is looked up on first use and kept; nothing happens when the layout lacks it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when no title view is found, so the saved state still carries
     * the text.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Null or empty text is ignored, so callers can pass broadcast extras without checking them.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Marks the row current, then hands the whole list to the service and sends the play action
     * with the track index; without an adapter item or a service reference only the current index
     * changes. Clearing titleView makes the next update find the title view again. Without a live
     * binding the same intent is bound so onServiceConnected repaints; with one the views repaint
     * now.
     */
    private void playTrackAt(int position) {
        AudioItem clickedItem;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            clickedItem = adapter.getItem(position);
        } else {
            clickedItem = null;
        }

        if (clickedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlayWhenPrepared(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateTrackViews();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // RecyclerView reports NO_POSITION, which is -1, for a row no longer in the adapter, so
        // negative positions are dropped.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected reads back. Track info needs a non-null item; set-as and share entries
     * follow the can flags, with the ringtone entry also needing phone service; download entries
     * appear only for downloadable tracks that are not live streams.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.get(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (canSetRingtone && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotificationSound) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarmSound) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Player entries; onContextItemSelected acts on them only for the current track.
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
                if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * True only for a non-null uri that differs from the last failed one. Example: once a stream's
     * metadata load has failed, asking again for the same stream shows empty info without another
     * load.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds title (album, artist, shoutcast) from the non-empty parts and appends the uri for
     * remote items. Example: title A, album B, no artist and shoutcast C give A (B, C). Without a
     * title the uri stands alone, and the result is wrapped in the listening_to string.
     */
    private String formatTrackLabel(AudioItem listItem) {
        String trackName = "";
        if (listItem != null) {
            String listTitle = listItem.title;
            if (listTitle != null && listTitle.length() > 0) {
                String listAlbum = listItem.album;
                String listArtist = listItem.artist;
                String listShoutcast = listItem.shoutcast;

                boolean hasAlbum = listAlbum != null && listAlbum.length() > 0;
                boolean hasArtist = listArtist != null && listArtist.length() > 0;
                boolean hasShoutcast = listShoutcast != null && listShoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast) {
                    listTitle += " (";
                    if (hasAlbum) {
                        listTitle += listAlbum;
                        if (hasArtist) {
                            listTitle += ", " + listArtist;
                        }
                        if (hasShoutcast) {
                            listTitle += ", " + listShoutcast;
                        }
                    } else if (hasArtist) {
                        listTitle += listArtist;
                        if (hasShoutcast) {
                            listTitle += ", " + listShoutcast;
                        }
                    } else {
                        if (hasShoutcast) {
                            listTitle += listShoutcast;
                        }
                    }
                    listTitle += ")";
                }

                if (listItem.isRemote()) {
                    if (listTitle.length() > 0) {
                        listTitle += " ";
                    }
                    listTitle += listItem.uri;
                }

                trackName = listTitle;

            } else {
                String listFileName = listItem.uri;
                if (listFileName != null && listFileName.length() > 0) {
                    trackName = listItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * The item id is the row position and the group id the action chosen in onCreateItemMenu; an
     * id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info opens progress dialog 3, whose onPrepareDialog starts the loader for
        // trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.get(position);

                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent;
        switch (groupId) {
            // With write-settings access the request goes straight to the storage permission step;
            // otherwise the settings screen comes first and onActivityResult continues from there.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setAsWhenPermitted(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setAsWhenPermitted(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setAsWhenPermitted(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;

            // Shares the row's label as plain text; a missing item or playlist shows an error
            // toast and nothing is sent.
            case 4:
                if (canShare) {
                    Intent newIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.get(position);

                        if (selectedItem != null) {
                            String shareText = formatTrackLabel(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppStrings.getParentTitle(this, parentClassIndex));
                            }
                            newIntent = new Intent(android.content.Intent.ACTION_SEND);
                            newIntent.setType("text/plain");
                            newIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (newIntent != null) {
                        startActivity(newIntent);
                    }
                }
                break;

            case 11:
                // Download the track and play it when the download completes
                if (playlist != null) {
                    AudioItem selectedItem = playlist.get(position);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because PendingIntents that differ only in extras would otherwise match
                        // an existing one and, with flags 0, keep its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // The play intent carries the track index, the playlist id, the manager's
                        // action prefix, the title when present, and a PendingIntent that loads
                        // the saved playlist file.
                        Intent playIntent = new Intent("com.weldatro.anasheedmsharyafasy.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.weldatro.anasheedmsharyafasy.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.weldatro.anasheedmsharyafasy.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.weldatro.anasheedmsharyafasy.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.weldatro.anasheedmsharyafasy.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio627107_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.weldatro.anasheedmsharyafasy.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio627107_PlaylistManager.createLoadIntent(this, "Audio627107_playlist.json");
                        playIntent.putExtra("com.weldatro.anasheedmsharyafasy.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // The bound cache service takes the autoplay intent directly; without a
                        // binding the same request goes to the cache service as a DOWNLOAD intent
                        // with the autoplay extras.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.weldatro.anasheedmsharyafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.AUTOPLAY", true);
                                intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without autoplay: downloadIfNeeded when the cache service is bound, a
            // DOWNLOAD intent with AUTOPLAY false otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.get(position);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfNeeded(selectedItem.uri);
                        } else {
                            intent = new Intent("com.weldatro.anasheedmsharyafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel a queued or running download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.get(position);

                    if (selectedItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = selectedItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheItemStatus status = cacheService.cache.getStatus(uri);
                            // Only a queued or running download is cancelled, and unlike the
                            // download cases this needs a bound cache service; the cancel carries
                            // the uri, the current time and the selected cache file name.
                            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.weldatro.anasheedmsharyafasy.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.weldatro.anasheedmsharyafasy.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.weldatro.anasheedmsharyafasy.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Both groups start the row's track through playTrackAt, the same path as a tap on the
            // row.
            case 14:
            case 15:
                playTrackAt(position);
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylistPlaying && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenPrepared(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylistPlaying && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenPrepared(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restart rewinds the current track and clears its saved progress; for any other row
            // only the saved progress is cleared, which needs the cache service. The rows redraw
            // when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshAdapter = false;
                    boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylistPlaying && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenPrepared(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getTrackUri(position), 0);
                        }
                        refreshAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getTrackUri(position), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // to the cache service when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.get(position);

                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            intent = new Intent("com.weldatro.anasheedmsharyafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Called from loader callbacks. The task and item are cleared first, so a recreation does not
     * restart the load, and the dialog swap is posted to the handler, which removes the progress
     * dialog and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // empty() is compared by reference, so only that shared instance counts as no
                    // data.
                    if (info != null && info != StreamMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a stream title the dialog title is the item title, a blank line,
                        // then the stream title. The shoutcast section lists status, current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackTitle = info.getStreamTitle().length() > 0 ? (item.title + nl + nl + info.getStreamTitle()) : item.title;
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;

                    // Live streams carry no artist, album or year, so those sections end up
                    // hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * The framework calls this before every showing. Dialog 2 is filled from the track fields;
     * dialog 3 starts the loader, so each showing of the progress dialog starts a new load.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, rule and text when the text is non-empty and
                // hides all three otherwise.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the pending layout pass, when the
                        // text has a height; scrolling the unlaid view at once would have nothing
                        // to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Without an item there is nothing to load, so the progress dialog is removed through
            // the handler.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata with HtmlLoadTask unless the uri failed last
                // time; a null or empty result records the uri as bad and the dialog is still
                // shown.
                if (item.trackType.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        HtmlLoadTask.Listener listener = new HtmlLoadTask.Listener() {
                            @Override
                            public void onLoaded(StreamMetadata metadata) {
                                if (metadata == null || metadata == StreamMetadata.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };
                        HtmlLoadTask task = new HtmlLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Files read tag fields through a TrackInfoTask; an empty title falls back to
                    // the item's title, and the description always comes from the item.
                    trackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onLoaded(String title, String album, String artist, String year) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            trackTitle = title != null && title.length() > 0 ? title : item.title;
                            trackAlbum = album;
                            trackArtist = artist;
                            trackYear = year;
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            removeDialog(3);
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets are opened with openFd under the playlist folder when one is known;
                    // an IOException clears the pending state and removes the progress dialog.
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // A dialog restored before the playlist is loaded again has no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is read from its uri by UrlLoadTask.
                        UrlLoadTask task = new UrlLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 inflates the info view and keeps it in trackInfoView; dialog 3 is an indeterminate
     * progress dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog, so the next showDialog(3)
                // builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows the success or error message from SetRingtoneService as a toast; other actions are
     * ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weldatro.anasheedmsharyafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.MESSAGE"));
            } else if ("com.weldatro.anasheedmsharyafasy.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.ERROR_MESSAGE"));
            }
        }
    }

    /**
     * Handles the playlist manager. A loaded or expanded list replaces playlist, takes the saved
     * modes, is synced to the player and shown; a failed load starts an expansion; an expansion
     * error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap. Unlike isThisPlaylistPlaying(), it is also true when
                // the service holds no list, so an idle service receives the new one.
                boolean isThisPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes override whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio627107_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithAudioService(playlist);

                    refreshAdapter();
                    updateModeIcons();
                    // The list is written back to the file right after loading.
                    savePlaylistFile();

                    if (isThisPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateTrackViews();

                    if (audioService != null && isThisPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startStatusBlink();
                    }
                }
            } else if ("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is expanded from the track resource arrays.
                expandPlaylist();
            } else if ("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist expandedPlaylist = Audio627107_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithAudioService(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    // Same handover as after a load, without the save call, since the expand
                    // request already asked the manager to save.
                    if (isThisPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The progress ends whether or not a list came back.
                hideRefreshAction();
            } else if ("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this list, so playback started elsewhere
     * leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isThisPlaylistPlaying()) {
                return;
            }

            if ("com.weldatro.anasheedmsharyafasy.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.STATE");
                // The STATE extra must name a PlayerState constant; valueOf throws
                // IllegalArgumentException otherwise and NullPointerException for a missing extra.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // While preparing, the title shows the new track, the pause button is offered
                    // and the elapsed time resets.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the bar and time reset, and the title is blanked unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgressAhead();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing repaints everything, which also restarts the progress updater.
                    case Playing:
                        updateTrackViews();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;

                    default:
                        break;
                }

                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.weldatro.anasheedmsharyafasy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.weldatro.anasheedmsharyafasy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.weldatro.anasheedmsharyafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; while the service is stopped, non-empty text is
                // blanked unless the title reads no_track, matching the Stopped case.
                String message = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.NOW_PLAYING_TEXT");

                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTitleText(message);
            } else if ("com.weldatro.anasheedmsharyafasy.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.weldatro.anasheedmsharyafasy.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service. If the service's list differs from the playlist field,
     * which at both call sites already holds newPlaylist, and is not the same list, the method
     * returns without handing it over. For the same list, newPlaylist's current index moves to the
     * track the service plays and the player state is copied.
     */
    private void syncPlaylistWithAudioService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.markSynced();

                // Check whether the activity playlist matches the service playlist
                boolean unchanged = true;
                Playlist oldPlaylist = playlist;
                // Identical objects skip the field-by-field check and count as unchanged. A
                // difference in any listed field, including items, shuffle order and the current
                // track, marks the playlist as changed.
                if (oldPlaylist != servicePlaylist) {
                    // A null playlist fails instanceof and so counts as changed.
                    if (oldPlaylist instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.expandMode, oldPlaylist.expandMode)
                                || !ObjectUtils.equal(servicePlaylist.id, oldPlaylist.id)
                                || !ObjectUtils.equal(servicePlaylist.source, oldPlaylist.source)
                                || !ObjectUtils.equal(servicePlaylist.folder, oldPlaylist.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, oldPlaylist.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.sortOrder, oldPlaylist.sortOrder)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, oldPlaylist.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.lastModified, oldPlaylist.lastModified)
                                || !ObjectUtils.equal(servicePlaylist.items, oldPlaylist.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, oldPlaylist.shuffleOrder)
                                || servicePlaylist.getCurrentIndex() != oldPlaylist.getCurrentIndex()) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }

                if (!unchanged) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is playing selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise newPlaylist is searched by equals, then by uri ignoring
                    // case. Example: a current item with uri X.MP3 and row 4 holding x.mp3 give
                    // index 4.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service holds a list, changed or not.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service had no list, which is how an idle service gets its
            // first one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap the list. It then restores the scroll position, restarts the cache sync and, with
     * both playlist and service present, consumes the autoplay values as onServiceConnected does.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as onServiceConnected: start only when stopped, or when paused on a
                // different list.
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylistPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!shouldAutoPlay) {
                    // No autoplay was asked for, so the method returns with the flags untouched.
                    return;
                }
                boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylistPlaying) {
                    playTrackAt(0);
                }
            }
            // Cleared after an explicit track too, so plain autoplay of track 0 cannot follow it.
            shouldAutoPlay = false;
        }
    }

    /**
     * Brings the list's cache marks in line with the files and the player, replacing a sync that
     * is still running.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and the services through this reference, so it must be set
        // before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Sets the manager's current playlist to a new list built without tracks and with the saved
     * modes, then asks the manager to fill it from four parallel resource arrays and save the
     * result. The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio627107_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio627107/playlist_1074140_828797_627107";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio627107_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627107_track_files);
        intent.putExtra("com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627107_track_titles);
        intent.putExtra("com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627107_track_descriptions);
        intent.putExtra("com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627107_track_types);
        intent.putExtra("com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.FILENAME", "Audio627107_playlist.json");
        intent.putExtra("com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * ttl is the maximum age of the saved file in milliseconds. PlaylistManagerReceiver handles
     * the outcome: PLAYLIST_LOADED installs the list and PLAYLIST_NOT_LOADED leads to
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long ttl) {
        Intent intent = new Intent("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.action.LOAD", null, this, Audio627107_PlaylistManager.class);
        intent.putExtra("com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.FILENAME", "Audio627107_playlist.json");
        intent.putExtra("com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(intent);
    }

    /**
     * The intent names only the file; the list itself is passed through setCurrentPlaylist, which
     * is called before the service starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.action.SAVE", null, this, Audio627107_PlaylistManager.class);
        intent.putExtra("com.weldatro.anasheedmsharyafasy.PlaylistManager.extra.FILENAME", "Audio627107_playlist.json");
        Audio627107_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(resolveShuffleMode());
        updateRepeatIcon(resolveRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627107_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared resolver with the material argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The refresh item is kept only while needRefreshAction is set, and its reference is stored so
     * refresh progress can be shown; progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the resolved modes; any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // isThisPlaylistPlaying() guarantees audioService and playlist are non-null before
                // they are used here; otherwise a toast says there is no current track.
                if (isThisPlaylistPlaying() && (audioService.isPlaying() || audioService.isPaused())
                        && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // The scroll position is saved before the list is rebuilt, so refreshAdapter can
            // restore it afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            // The repeat entries apply only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Prefers the prepared service's now-playing text, ignoring no_track, plus a remote
            // item's uri; then the label of the list's current item; then the parent title.
            // Example: now playing X from remote uri U gives the listening_to text for X, a space,
            // then U.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppStrings.getParentTitle(this, parentClassIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // The mode is applied but false is returned, so the superclass also receives the item.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Sends the stop action whenever the service is known, whichever list it is playing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh item's action view; before the menu exists the request is kept in
     * progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Show the progress once the menu has been created
            progressPending = true;
        }
    }

    /**
     * Collapsing also drops a request that was waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the label.
     */
    private void resetProgressAhead() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The running flag keeps the tick from being posted twice; the first toggle comes after one
     * interval.
     */
    private void startStatusBlink() {
        if (blinkTask != null) {
            BlinkTask task = blinkTask;
            if (!task.running) {
                task.handler.postDelayed(task.blinkRunnable, task.interval);
                task.running = true;
            }
        }
    }

    /**
     * The time label is left visible once blinking stops; nothing is done before the label has
     * been found.
     */
    private void stopStatusBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play hands this list to the service and starts its current index, or 0 without a list.
     * Previous and next move the service when it plays this list; otherwise only the list's
     * current index moves and the rows redraw, with no playback. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isThisPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isThisPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable tinted inactive; SHUFFLE keeps the current
     * drawable and tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain one, both tinted with the
     * accent; OFF tints the plain drawable inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the accent filter set after the switch.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's list, reshuffling it for SHUFFLE, then on the service's
     * list, saves the mode and shows the toast text if any.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedOrder = false;
                // Reuse the activity playlist's shuffle order when it fits the service playlist
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copiedOrder = true;
                }
                // Without a fitting order the service list shuffles on its own. Example: 12
                // service items and an order of 12 entries are copied; an order of 10 entries
                // against 12 items is not.
                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service, the activity's list and the saved preference all receive the mode; the service
     * is told through setRepeatMode rather than a field on its list.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Request codes 1 to 3 are the context menu groups passed by setAsWhenPermitted; a grant sets
     * the pending row as the matching sound type. Granted or not, the pending request is cleared
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen, and the grant is read through
     * canWriteSettings. With access granted and a request pending, it continues to the storage
     * permission step; with access still missing, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsWhenPermitted(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the info dialog state, the refresh progress, expandability and the title under the
     * keys onCreate reads. trackInfoItem is saved only while a load is pending, and the scroll
     * offset only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saved state is read in onCreate; this only delegates.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the controls, the list and the parent index, restores saved state, derives autoplay,
     * and then obtains the playlist: through the manager when it is expandable, or built from
     * resource arrays right away. If the manager is already loading, nothing is requested and its
     * broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio627107_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control found gets this activity as its click listener; missing views are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton iv;
        iv = (ImageButton) findViewById(R.id.prev);
        if(iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton) findViewById(R.id.next);
        if(iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton) findViewById(R.id.indicator_repeat);
        if(iv != null) {
            iv.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its content, which lets RecyclerView skip
        // relayout of itself on content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches the full class name against the package name plus each array entry. Example: an
        // entry equal to the class name relative to the package gives that entry's index; no match
        // leaves -1.
        if (parentClassIndex == -1) {
            String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
            String thisClass = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < parentClasses.length; i++) {
                if (thisClass.equals(packagePrefix + parentClasses[i])) {
                    index = i;
                    break;
                }
            }
            parentClassIndex = index;
        }

        // True when the info dialog was showing or a track info load was pending, in which case
        // the playlist is loaded with an age of 0.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is written to the view at once, before any text from the
                // service arrives.
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay happens only on a fresh start that did not come from a notification; recreation
        // or a notification tap leaves current playback alone.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // A load already under way is not requested again; its broadcast will deliver the list.
        if (!Audio627107_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away when a dialog has to be restored, otherwise accept a day-old playlist
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from four parallel arrays with
                // direct urls and shown at once; the service receives it on connection.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio627107/playlist_1074140_828797_627107";
                builder.urlMode = Playlist.Builder.UrlMode.DIRECT;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio627107_track_files),
                        resources.getStringArray(R.array.Audio627107_track_titles),
                        resources.getStringArray(R.array.Audio627107_track_descriptions),
                        resources.getStringArray(R.array.Audio627107_track_types));
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flags are derived here; after recreation they
                // come from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio627107_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Ads.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme accent, as traced in applyThemeColors.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        Ads.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a pending info load and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved each time the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expanded playlist is expanded again, and a saved one is reloaded if older
        // than a day.
        if (playlistExpandable) {
            // Only the EXPANDED and SAVED statuses cause work here; any other status leaves the
            // list as it is.
            Ads.reset();
            PlaylistStatus status = Audio627107_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the player with the START action and the cache service, registers the three receivers,
     * and repaints the controls. The connection callbacks arrive after this returns, so the
     * repaint here uses whatever service reference remains from before.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.weldatro.anasheedmsharyafasy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent intent = new Intent("com.weldatro.anasheedmsharyafasy.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldatro.anasheedmsharyafasy.broadcast.STATE_CHANGED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.broadcast.POSITION_CHANGED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.broadcast.TRACK_CHANGED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldatro.anasheedmsharyafasy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.weldatro.anasheedmsharyafasy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.Audio627107.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateTrackViews();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
     * both services, unregisters the receivers and clears the seek bar and title references so
     * they are looked up again on return. audioService keeps its value after the unbind.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio627107_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds an established connection, and one still connecting.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color and leaves the controls' background alone. The text color,
        // even -1, goes to applyThemeColors, where -1 picks the theme accent.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, which holds the controls stub, the list and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's fields through
         * it on a background thread.
         */
        Audio627107 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Nothing is done without a playlist and a bound cache service, and the result is then
            // false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since checking for files only needs reading.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                // Queued downloads are started again only when connectivity is available.
                boolean canDownload = ConnectivityChecker.isAvailable();
                if (activity.audioService != null) {
                    boolean isThisPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // For a list the service is not playing, rows are compared against a
                    // placeholder item instead of the service's current item.
                    if (isThisPlaylistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.get(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            boolean isCurrentItem;
                            // Uris are compared after normalizeUri and without case, so
                            // differently cased forms of one address match.
                            if (currentItem != null && listItem.uri != null && currentItem.uri != null) {
                                isCurrentItem = AudioItem.normalizeUri(listItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentItem = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag without a readable file is cleared; a
                                // DOWNLOADED status without the flag sets the flag when the file
                                // is there and resets the status to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.cacheFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageReadable && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // A queued item is handed to downloadIfNeeded again; a PLAYING or
                                // STREAMING mark on any row other than the current track of this
                                // list becomes STOPPED.
                                if (canDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadIfNeeded(listItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!isThisPlaylistPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the row is
                            // left as it is.
                            if (isThisPlaylistPlaying && isCurrentItem) {
                                CacheItem.CacheItemStatus playingStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded marks are checked; rows that need no
                    // change are skipped by continue, so changed stays false for them.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.get(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.cacheFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list redraws only when the sync finished without cancellation and changed at
            // least one mark.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
