package com.weldatro.anasheedmsharyafasy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Activities bind it to read its state and
 * start it with the actions below to control it, so playback outlives the activity that started
 * it. Every change is reported by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.weldatro.anasheedmsharyafasy.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.weldatro.anasheedmsharyafasy.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.weldatro.anasheedmsharyafasy.audio.action.STOP";
    private static final String ACTION_NEXT = "com.weldatro.anasheedmsharyafasy.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.weldatro.anasheedmsharyafasy.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.weldatro.anasheedmsharyafasy.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.weldatro.anasheedmsharyafasy.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.weldatro.anasheedmsharyafasy.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.weldatro.anasheedmsharyafasy.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.weldatro.anasheedmsharyafasy.extra.TITLE";

    private static final String CHANNEL_ID = "audio_player";
    /**
     * Any constant works: it only has to differ from the app's other notification ids, the cache
     * service's resource id (0x7f...) and the cache saver's and updater's 5101 and 5102.
     */
    private static final int NOTIFICATION_ID = 627107;

    /**
     * The instance the playlist manager's notify calls reach. They come from the manager's worker
     * thread, hence volatile, and they are handed to the main thread through the service's handler.
     */
    private static volatile AudioService runningService;

    /**
     * Where the next prepared track begins, in milliseconds. It is read once, then reset to 0.
     */
    public int startPosition;

    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private boolean prepared;
    private boolean playWhenPrepared;
    private boolean streaming;
    private int playerType;
    private int clients;
    private Playlist playlist;
    private AudioItem currentItem;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private CacheController cacheController;
    private boolean cacheBound;

    /**
     * A PLAY for a playlist the service does not hold waits here until the playlist manager has
     * loaded that playlist.
     */
    private String heldPlaylistId;
    private int heldTrackIndex = -1;
    private String heldTitle;
    private PendingIntent heldLoadIntent;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A missing binder leaves the service playing assets and streams only.
            if (service instanceof LocalBinder) {
                Object cacheService = ((LocalBinder) service).serviceRef.get();
                if (cacheService instanceof CacheController) {
                    cacheController = (CacheController) cacheService;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheController = null;
        }
    };

    public static void notifyPlaylistLoaded(final Playlist playlist) {
        final AudioService service = runningService;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistLoaded(playlist);
                }
            });
        }
    }

    public static void notifyPlaylistExpanded(final Playlist playlist) {
        final AudioService service = runningService;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The expanded playlist is saved after this call, on the same worker, so a
                    // load sent now reads the saved file.
                    if (service.isHeld(playlist.id)) {
                        service.requestHeldPlaylist();
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // notification channels exist only from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // The cache service acts on every start intent, so the bind carries START, which it
        // ignores.
        Intent intent = new Intent("com.weldatro.anasheedmsharyafasy.AudioCache.action.START", null, this, AudioCacheService.class);
        cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);

        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        saveProgress();
        markItem(CacheItem.CacheItemStatus.STOPPED);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheController = null;
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        setState(PlayerState.Stopped);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        clients++;
        return new LocalBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        clients++;
    }

    /**
     * A stopped service ends when its last client leaves. Returning true brings onRebind for
     * clients that come back.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        clients--;
        if (clients <= 0 && state == PlayerState.Stopped) {
            stopSelf();
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            hold(intent, playlistId, index);
            return;
        }
        // A PLAY for the service's own playlist replaces any request still waiting.
        heldPlaylistId = null;
        heldLoadIntent = null;

        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // The play button sends -1 when nothing is selected yet.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.get(index);
        if (currentItem != null && state != PlayerState.Stopped && AudioItem.isSame(item, currentItem)) {
            // The track already loaded goes on, or resumes when paused.
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                playWhenPrepared = true;
            }
            return;
        }
        playTrack(index);
    }

    /**
     * Leaves the current track, shows the title and asks the playlist manager for the playlist.
     */
    private void hold(Intent intent, String playlistId, int index) {
        stopPlayer();
        heldPlaylistId = playlistId;
        heldTrackIndex = index;
        heldTitle = intent.getStringExtra(EXTRA_TITLE);
        heldLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        currentItem = null;
        setState(PlayerState.Preparing);
        broadcastNowPlayingText();
        requestHeldPlaylist();
    }

    private boolean isHeld(String playlistId) {
        return heldPlaylistId != null && heldPlaylistId.equals(playlistId);
    }

    private void requestHeldPlaylist() {
        if (heldLoadIntent != null) {
            try {
                heldLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Nothing loads the playlist any more, so the request is dropped.
                heldPlaylistId = null;
                heldLoadIntent = null;
                setState(PlayerState.Stopped);
            }
        }
    }

    private void onPlaylistLoaded(Playlist loadedPlaylist) {
        if (isHeld(loadedPlaylist.id)) {
            int index = heldTrackIndex;
            heldPlaylistId = null;
            heldLoadIntent = null;
            setPlaylist(loadedPlaylist);
            if (loadedPlaylist.isValidIndex(index)) {
                playTrack(index);
            } else {
                setState(PlayerState.Stopped);
            }
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.get(index) : null;
        if (item == null) {
            return;
        }
        stopPlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        playWhenPrepared = true;
        setState(PlayerState.Preparing);
        broadcast(new Intent("com.weldatro.anasheedmsharyafasy.broadcast.TRACK_CHANGED")
                .putExtra(EXTRA_TRACK_INDEX, index));
        broadcastNowPlayingText();
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * The download comes first, then the bundled asset, then the remote uri, streamed.
     */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        String path = null;
        if (cacheController != null && cacheController.isCached(item.uri)) {
            path = cacheController.getItemPath(item.uri);
        }
        if (path != null && path.length() > 0 && new File(path).exists()) {
            player.setDataSource(path);
        } else if (item.isAsset()) {
            AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            player.setDataSource(item.uri);
            streaming = item.isRemote();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        int position = startPosition;
        startPosition = 0;
        // A track paused or left earlier resumes where it was, unless a start was asked for.
        if (position == 0 && !streaming && cacheController != null && cacheController.hasItem(currentItem.uri)) {
            CacheItem cacheItem = cacheController.getItem(currentItem.uri);
            if (cacheItem != null && cacheItem.progress < mp.getDuration()) {
                position = cacheItem.progress;
            }
        }
        if (position > 0) {
            mp.seekTo(position);
        }
        if (playWhenPrepared) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentItem != null && cacheController != null && cacheController.hasItem(currentItem.uri)) {
            cacheController.setItemProgress(currentItem.uri, 0);
        }
        prepared = false;
        // next() keeps the track under ONE_TRACK, follows the shuffle order, and goes past the
        // last track only under ALL_TRACKS.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Handled here, so no completion follows.
        return true;
    }

    /**
     * The error is broadcast after the stop, because the activity blanks its title on STOPPED.
     */
    private void fail() {
        AudioItem item = currentItem;
        stop();
        String name = "";
        if (item != null) {
            name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }
        broadcast(new Intent("com.weldatro.anasheedmsharyafasy.broadcast.ERROR")
                .putExtra("com.weldatro.anasheedmsharyafasy.extra.ERROR_MESSAGE", getString(R.string.audio_error_cannot_play, name)));
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            saveProgress();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            // The track stays paused once prepared.
            playWhenPrepared = false;
        }
    }

    private void stop() {
        heldPlaylistId = null;
        heldLoadIntent = null;
        stopPlayer();
        setState(PlayerState.Stopped);
        if (clients <= 0) {
            stopSelf();
        }
    }

    /**
     * Keeps the position of a track left midway, so it resumes there later.
     */
    private void stopPlayer() {
        saveProgress();
        markItem(CacheItem.CacheItemStatus.STOPPED);
        prepared = false;
        if (player != null) {
            player.reset();
        }
    }

    private void saveProgress() {
        if (prepared && currentItem != null && cacheController != null && cacheController.hasItem(currentItem.uri)) {
            cacheController.setItemProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void markItem(CacheItem.CacheItemStatus status) {
        if (currentItem != null && cacheController != null && cacheController.hasItem(currentItem.uri)) {
            cacheController.setItemState(currentItem.uri, status);
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        switch (newState) {
            case Playing:
                markItem(streaming ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
                startForegroundNotification();
                break;
            case Paused:
                markItem(CacheItem.CacheItemStatus.PAUSED);
                // The notification stays, and can be dismissed, while paused.
                stopForeground(false);
                notificationManager.notify(NOTIFICATION_ID, buildNotification());
                break;
            case Preparing:
                startForegroundNotification();
                break;
            default:
                stopForeground(true);
                // The paused notification no longer belongs to the foreground, so it goes here.
                notificationManager.cancel(NOTIFICATION_ID);
                break;
        }
        broadcast(new Intent("com.weldatro.anasheedmsharyafasy.broadcast.STATE_CHANGED")
                .putExtra("com.weldatro.anasheedmsharyafasy.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void startForegroundNotification() {
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(state == PlayerState.Paused ? R.string.audio_player_paused : R.string.audio_player_playing))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // A tap opens the activity that owns the playlist, else the app's launcher activity.
        Intent intent;
        if (playlist != null && playlist.ownerClassName != null) {
            intent = new Intent();
            intent.setClassName(this, playlist.ownerClassName);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent != null) {
            // The activity reads this to leave the playback as it is.
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent("com.weldatro.anasheedmsharyafasy.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.weldatro.anasheedmsharyafasy.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * -1 while nothing is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Before the track is prepared, the position is kept for the start instead.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent("com.weldatro.anasheedmsharyafasy.broadcast.POSITION_CHANGED")
                    .putExtra("com.weldatro.anasheedmsharyafasy.extra.SEEK_POSITION", position));
        } else {
            startPosition = position;
        }
    }

    public void setPlayWhenPrepared(boolean playWhenPrepared) {
        this.playWhenPrepared = playWhenPrepared;
    }

    /**
     * The title, with the artist when known; the waiting title while a PLAY waits for its
     * playlist; "" with no track.
     */
    public String getNowPlayingText() {
        if (heldPlaylistId != null) {
            return heldTitle != null ? heldTitle : "";
        }
        if (currentItem == null) {
            return "";
        }
        String text = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        if (currentItem.artist != null && currentItem.artist.length() > 0) {
            text += " - " + currentItem.artist;
        }
        return text != null ? text : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
