/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by source URI, runs downloads, saves and
 * loads in separate worker services started by intents, and tracks their outcomes through local
 * broadcasts. A download starts in download(), which marks the item QUEUED, reserves its path,
 * counts one active download and shows the foreground notification; FileDownloaderReceiver then
 * updates status and counts down. A result tagged with another cache file is passed on to
 * AudioCacheUpdater, whose outcome AudioCacheUpdaterReceiver handles. Caches reach the saver and
 * loader through the static registry keyed by file name. Every state change stamps lastChangeTime,
 * and comparing it with lastSaveTime decides whether saveCurrentCache writes anything.
 */
package com.weldatro.anasheedmsharyafasy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.weldatro.anasheedmsharyafasy.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public getters and setters work on whichever map the cache field holds at call time, and
 * each falls back to an empty value or does nothing when cache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController
{
    /**
     * Static registry shared by every service instance and by the worker services that find a
     * cache by file name through getCache. It is created lazily on the first registration, so
     * getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * A non-null cache stores or replaces the entry for the name, and a null cache removes it, so
     * registerCache("a", null) unregisters "a". A null or empty name changes nothing.
     */
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }
            // Registering under a name already in use replaces the earlier map, which the registry
            // then no longer references.
            if (cache != null) {
                cacheMap.put(fileName, cache);
            } else {
                cacheMap.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the registry
     * exists.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            return ((cacheMap != null) ? cacheMap.get(fileName) : null);
        }
        return null;
    }

    /**
     * Records a persistent "notfound_" + fileName = true flag in the private preferences file
     * "AudioCacheService", which isNotFound reads back. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            SharedPreferences.Editor edit;
            if (prefs != null) {
                edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    // apply() queues the write to disk asynchronously, but the in-memory
                    // preferences already hold the new value, so an isNotFound call right after
                    // sees true.
                    edit.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes and returns false when it was never set or the name
     * is empty. The name must be non-null, because length() is called on it before any check.
     */
    static boolean isNotFound(Context context, String fileName)
    {
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * The same capacity is passed by the field initializer, by onCreate and by selectCache
     * whenever a fresh map is made.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the active map belongs to. An empty value means none is selected.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and downloads are tagged with it.
     */
    String currentFileName = "";
    /**
     * Number of foreground notifications shown for queued downloads and not yet counted down by a
     * finished, cancelled or failed result. It is clamped at 0, and reaching 0 saves the cache and
     * leaves the foreground.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Millisecond time of the last SAVED result for the file being saved; hasUnsavedChanges
     * compares lastChangeTime with it.
     */
    private long lastSaveTime;
    /**
     * Name handed to the running saver. startSaver refuses a second save of the same name until
     * one of the saver results clears it back to "".
     */
    private String savingFileName;
    /**
     * A non-empty name here is loaded as soon as the running save ends, whatever its outcome;
     * loadCache also clears it when it starts that same name.
     */
    private String queuedFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name handed to the running loader. loadCache refuses to start the same name again until a
     * loader result clears it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * One builder is reused for every download notification, so settings such as progress carry
     * over from one build to the next.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads are in flight. The set is dropped to null whenever it becomes empty, so
     * every use checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Millisecond time of the last status change, merge or load; hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Extra callback that receives every status change after the STATUS_CHANGE broadcast; a null
     * listener is skipped.
     */
    private CacheStatusListener listener;
    /**
     * AudioCacheMap calls this with the outcome of deleting an item's file. Success broadcasts
     * DELETED with the key and path, and failure broadcasts ERROR with a message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = (key, filePath, deleted) -> {
        if (deleted) {
            // deleted successfully
            broadcastDeleted(key, filePath);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set when this map is
     * built; moving this line above it would hand the map a null listener.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Stamping lastChangeTime here is what makes hasUnsavedChanges true after any item status
     * change, so a later saveCurrentCache writes it.
     */
    private CacheStatusListener statusListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChanged(key, status);
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    };

    public AudioCacheService()
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder wrapping this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // notification channels exist only from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses low importance with no lights, vibration, badge or lock-screen display; the
            // builder posts on this "audio_cache" channel id.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map that is missing or is the shared AudioCacheMap.EMPTY instance is replaced by a
        // fresh one before the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Without this listener, status changes would neither mark the cache as unsaved nor be
        // broadcast.
        cache.statusListener = statusListener;

        // Each receiver is registered only when its field is null, and onDestroy unregisters it
        // and sets the field back to null, so each stays registered just once.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldatro.anasheedmsharyafasy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.weldatro.anasheedmsharyafasy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.weldatro.anasheedmsharyafasy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldatro.anasheedmsharyafasy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Clears the saving guard when a new saver receiver is registered, so a name left from
            // before does not block the first save.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldatro.anasheedmsharyafasy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.weldatro.anasheedmsharyafasy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.weldatro.anasheedmsharyafasy.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.weldatro.anasheedmsharyafasy.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before cache is set to null, so no later broadcast can reach
        // the receivers' unchecked uses of cache.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver receives only the file name; startSaver registers the map in the static
        // registry, so the saver can still find it after this instance drops its field below.
        saveCurrentCache();
        if (cache != null) {
            // Detaching both listeners stops the map, which the registry may still hold, from
            // calling back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action, since both the intent and its action are
        // dereferenced without checks.
        String action = intent.getAction();
        if (action.equals("com.weldatro.anasheedmsharyafasy.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.weldatro.anasheedmsharyafasy.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to the current cache name. If both are
            // empty, saveCache and loadCache do nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save. For example, a change at 1300 ms after a save at 1200 ms saves; a change at
            // 1000 ms does not.
            if (!intent.getBooleanExtra("com.weldatro.anasheedmsharyafasy.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.weldatro.anasheedmsharyafasy.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // loadCache ignores the request when the name equals the one already loading.
            loadCache(fileName);
        } else if (action.equals("com.weldatro.anasheedmsharyafasy.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.weldatro.anasheedmsharyafasy.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.weldatro.anasheedmsharyafasy.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.weldatro.anasheedmsharyafasy.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.weldatro.anasheedmsharyafasy.extra.AUTOPLAY_INTENT");
            download(fromURI, overwrite, autoPlay, autoplayIntent);
        } else if (action.equals("com.weldatro.anasheedmsharyafasy.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI"));
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download. Repeated startForeground calls with the same id
     * just update the one notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Both values are millisecond stamps, and equal stamps count as saved. A change at 1300 after
     * a save at 1200 returns true; a save at 1300 after that change returns false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused; download() resets only the content text, while the PROGRESS branch
     * overwrites text and progress on every update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set semantics make adding a URI that is already pending a no-op. This is reached from
     * download() and again from the DOWNLOADING broadcast.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the active map under the given name whether or not anything changed.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Skips the save when no change is newer than the last SAVED result, and always saves under
     * currentFileName.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. A save under a
     * different name can still start while one runs, but it replaces savingFileName, so only its
     * results are then acted on.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver finds the map by this name in the static registry, since the intent
            // carries only the name.
            registerCache(fileName, cache);
            intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME", fileName);
            savingFileName = fileName;
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Each setter forwards to the active map and does nothing when cache is null; status changes
     * then reach statusListener, which stamps lastChangeTime and broadcasts.
     */
    public void setItemFlag(String key, boolean value) {
        if (cache != null) {
            cache.setCached(key, value);
        }
    }

    public void setItemProgress(String key, int value) {
        if (cache != null) {
            cache.setProgress(key, value);
        }
    }

    public void setItemProgressState(String key, int value, CacheItemStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, value, status);
        }
    }

    public void setItemState(String key, CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Makes the map registered under fileName the active one. The loader's LOADED result for the
     * current name calls this again with mergeAndDelete true. Whichever map is registered then
     * becomes current and, if it is a different object, first absorbs the previous map's entries
     * through mergeFrom.
     */
    final void selectCache(String fileName, boolean mergeAndDelete) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            // creating new cache
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            // load its contents from the file
            loadCache(fileName);
        } else {
            // Re-attaching both listeners is needed because a map registered elsewhere may carry
            // none, or ones bound to another service instance.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (mergeAndDelete && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // Set in both branches, so downloads queued from now on are tagged with the new name.
        currentFileName = fileName;
    }


    /**
     * Returns true when the URI is already pending, when a download was queued, or when the file
     * is already on disk. It returns false for a null cache, an empty URI, or when a download is
     * needed but there is no connectivity; in that case the status is left unchanged.
     */
    public boolean download(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        if (isPending(fromURI)) {
            return true;
        }
        if (cache != null) {
            if (fromURI != null && fromURI.length() > 0) {
                // A download is needed when overwrite is requested, when the item isn't flagged as
                // cached, or when its recorded file is missing. For example, a cached item whose
                // file was deleted from disk is fetched again.
                if (overwrite || !cache.isCached(fromURI) || !new File(cache.getPath(fromURI)).exists()) {
                    if (ConnectivityChecker.isAvailable()) {
                        cache.setStatus(fromURI, CacheItemStatus.QUEUED);
                        // make sure destination dir exists
                        new File(cache.getDirectory()).mkdirs();
                        // The path is stored in the map before the intent is built, so the TO_PATH
                        // extra read back through getPath is the reserved path.
                        String path = cache.createPath(fromURI);
                        // reserve the target path for this item before downloading
                        cache.setPath(fromURI, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI", fromURI);
                        intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.TO_PATH", cache.getPath(fromURI));
                        intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.AUTOPLAY", autoPlay);
                        // FileDownloaderReceiver compares this tag with currentFileName when the
                        // result arrives. If the current cache has changed meanwhile, the result
                        // is also forwarded to AudioCacheUpdater for the tagged file.
                        intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader is always told OVERWRITE false; the overwrite argument
                        // only decides whether a download starts at all.
                        intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.OVERWRITE", false);
                        ArrayList<String> type = new ArrayList<>();
                        type.add("text/html");
                        intent.putStringArrayListExtra("com.weldatro.anasheedmsharyafasy.extra.UNACCEPTABLE_MIME_TYPES", type);
                        // Each queued download counts one active download, which its result
                        // counts down again.
                        showForegroundNotification(getNotificationBuilder().setContentText("").build());
                        startService(intent);
                        // Marking the URI pending right after starting makes a second download()
                        // call for it return true without queuing again.
                        addPendingDownload(fromURI);
                        return true;
                    }
                } else {
                    // Already on disk: the status is set to READY and the existing path is
                    // broadcast, and nothing is downloaded. An autoplay asked for plays it now.
                    cache.setStatus(fromURI, CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromURI, cache.getPath(fromURI));
                    if (autoPlay && autoplayIntent != null) {
                        try {
                            // A cancelled PendingIntent is ignored, and the method still reports
                            // success.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sent only from download() when the file is already on disk, carrying the existing path.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.weldatro.anasheedmsharyafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used by both download result paths: directly from the downloader, or after AudioCacheUpdater
     * has recorded the file in another cache.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.weldatro.anasheedmsharyafasy.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.weldatro.anasheedmsharyafasy.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by deleteListener and by the asynchronous deletion in deleteCachedFile, with the key
     * and the deleted path.
     */
    final void broadcastDeleted(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.weldatro.anasheedmsharyafasy.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status goes out as the enum constant's name() string, and the key goes under the FILE
     * extra rather than FROM_URI.
     */
    private void broadcastStatusChanged(String key, CacheItemStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.weldatro.anasheedmsharyafasy.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.STATUS", status.name());
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.weldatro.anasheedmsharyafasy.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Both error helpers use the same ERROR action; this one carries no ERROR_MESSAGE extra.
     */
    private void broadcastError(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.weldatro.anasheedmsharyafasy.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Uses an empty file name when the failure is not tied to a reported key, as in saver and
     * loader errors.
     */
    final void broadcastError() {
        broadcastError("");
    }

    /**
     * Used for deletion failures and for downloader errors that carry a message; the key goes
     * under FILE.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.weldatro.anasheedmsharyafasy.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Does nothing for an empty name or for the name already loading. The loader's result arrives
     * in AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Loading the queued name now means it must not be started again when the running save
            // finishes.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Sent after a normal load of the current name and after a merge load, in both cases with the
     * loaded file's name.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.weldatro.anasheedmsharyafasy.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shared by saver and loader cancellations, carrying the affected file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.weldatro.anasheedmsharyafasy.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Null-safe on both the set and the URI, so it returns false once the set has been dropped
     * after its last removal.
     */
    final boolean isPending(String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Returns true without any network access when the file is already cached and present on disk.
     */
    public boolean downloadIfNeeded(String fromURI) {
        return download(fromURI, false, false, null);
    }

    /**
     * Returns true once a cached item is found and online, even when its path is empty and nothing
     * is done. It returns false offline, for an uncached key, or when cache or key is missing. The
     * file itself is removed asynchronously by FileDeleteTask.
     */
    public boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            // Connectivity is checked before any local deletion, so a cached file cannot be
            // removed while offline.
            if (ConnectivityChecker.isAvailable()) {
                if (cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback runs after the task finishes and reads the cache field
                            // at that moment.
                            new FileDeleteTask(deleted -> {
                                if (deleted) {
                                    cache.setCached(key, false);
                                    cache.setStatus(key, CacheItemStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }).execute(path);
                        } else { // doesn't exist anyway
                            // A missing file just resets the flag and status; no DELETED broadcast
                            // is sent on this path.
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is active.
     */
    public CacheItem getItem(String key) {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    public boolean hasItem(String key) {
        return (cache != null) && cache.contains(key);
    }

    public boolean isCached(String key) {
        return (cache != null) && cache.isCached(key);
    }

    public String getItemPath(String key) {
        return (cache != null) ? cache.getPath(key) : "";
    }

    public String getItemFileName(String key) {
        return (cache != null) ? cache.getFileName(key) : "";
    }


    public String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * Each outcome is acted on only when it names the file in savingFileName; results for any
     * other name are ignored. Each accepted outcome clears the guard and then loads a queued file,
     * if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weldatro.anasheedmsharyafasy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping the save time at the SAVED result makes hasUnsavedChanges false
                    // until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    String queuedName = queuedFileName;
                    if (queuedName != null && queuedName.length() > 0) {
                        // this one was queued up, load it now
                        loadCache(queuedName);
                        // Also clears the queued name when loadCache skipped it because the same
                        // name was already loading.
                        queuedFileName = "";
                    }
                }
            } else if ("com.weldatro.anasheedmsharyafasy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    String queuedName = queuedFileName;
                    if (queuedName != null && queuedName.length() > 0) {
                        // this one was queued up, load it now
                        loadCache(queuedName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.weldatro.anasheedmsharyafasy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Reports with an empty file name rather than the cache name that failed to
                    // save.
                    broadcastError();
                    savingFileName = "";
                    String queuedName = queuedFileName;
                    if (queuedName != null && queuedName.length() > 0) {
                        // this one was queued up, load it now
                        loadCache(queuedName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE selects between two modes. In merge mode a file under another name is
     * folded into the current cache and then deleted. In normal mode a load of the current name is
     * accepted and made active.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weldatro.anasheedmsharyafasy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // In merge mode the loader is expected to have registered the loaded map under
                    // fileName; without that, or when fileName is the current name, nothing
                    // happens and nothing is broadcast.
                    if (intent.getBooleanExtra("com.weldatro.anasheedmsharyafasy.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;
                        // The length test repeats the outer check; the equality test keeps a map
                        // from merging with itself under its own name.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap otherCache = getCache(fileName);
                            if (otherCache != null) {
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = statusListener;
                                if (otherCache != cache && cache != null) {
                                    otherCache.mergeFrom(cache);
                                }
                                // The loaded map absorbs the previous map's entries and becomes
                                // current, while currentFileName stays unchanged.
                                cache = otherCache;
                                // Re-registering under the current name makes a later save of
                                // currentFileName write the merged map.
                                registerCache(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is deleted
                                // asynchronously.
                                final File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(deleted -> {
                                        // no action on completion
                                    }).execute(filePath);
                                }
                                // Flags the merged name so isNotFound reports it from now on, and
                                // then drops it from the registry.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMap != null) {
                                    cacheMap.remove(fileName);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Stamping a change makes the merged entries count as unsaved, so the
                            // next saveCurrentCache writes them.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        selectCache(fileName, true);
                        String queuedName = queuedFileName;
                        if (fileName.equals(queuedName)) {
                            queuedFileName = "";
                        }
                        // Stamping a change means the freshly loaded map will be saved by the next
                        // saveCurrentCache.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared only after the load has been applied, so loadCache will not
                        // start this name again while the result is pending.
                        loadingFileName = "";
                    }
                }
            } else if ("com.weldatro.anasheedmsharyafasy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME");
                // Only a cancellation of the name in loadingFileName is reported, and the guard is
                // cleared.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            // file not found
            } else if ("com.weldatro.anasheedmsharyafasy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME");
                // In merge mode a missing file just records the not-found flag, with no broadcast
                // and no change to loadingFileName.
                if (intent.getBooleanExtra("com.weldatro.anasheedmsharyafasy.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // In normal mode a missing file for the name being loaded is reported with an
                    // empty file name, and the guard is cleared.
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.weldatro.anasheedmsharyafasy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME");
                // Merge-mode errors are ignored; normal-mode errors for the loading name are
                // reported and clear the guard.
                if (!intent.getBooleanExtra("com.weldatro.anasheedmsharyafasy.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with a cache file other than the
     * current one. SAVED may trigger autoplay and always broadcasts DOWNLOADED. A pending key in
     * any outcome is removed and counts one active download down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.weldatro.anasheedmsharyafasy.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.PATH");
                    // Autoplay runs only after the other cache file has recorded the download,
                    // using the PendingIntent copied from the downloader's extras.
                    if (intent.getBooleanExtra("com.weldatro.anasheedmsharyafasy.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.weldatro.anasheedmsharyafasy.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // A key that FileDownloaderReceiver already removed from the pending set is
                    // only broadcast here, without counting down again.
                    if (isPending(key)) {
                        // clear the flag
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // broadcast that this one's been saved
                        broadcastDownloaded(key, path);
                        // Counts down the download that download() counted up when it showed the
                        // notification.
                        activeDownloads--;
                        // Values are clamped, so a count of 1 becomes 0 and triggers a save of the
                        // current cache and removal of the foreground notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // A non-pending key is still broadcast, so listeners learn the path
                        // recorded in the other cache.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.weldatro.anasheedmsharyafasy.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // clear the flag
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.weldatro.anasheedmsharyafasy.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // clear the flag
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * isCurrentCache is computed once per broadcast from the tag and the currentFileName at
     * receipt time. Results tagged with another file are still applied to the active map when it
     * contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so such results are handled only when the active map
            // contains the URI.
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.weldatro.anasheedmsharyafasy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrentCache || cache.contains(fromURI))) {
                    String toFile = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.TO_PATH");
                    // Marks the item DOWNLOADING and pending, which makes a repeated download()
                    // call for this URI return true.
                    cache.setStatus(fromURI, CacheItemStatus.DOWNLOADING);
                    addPendingDownload(fromURI);
                    broadcastDownloading(fromURI, toFile);
                }
            }
            // This is a separate if rather than else-if, but the actions differ, so only one
            // branch runs per broadcast.
            if ("com.weldatro.anasheedmsharyafasy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentCache || cache.contains(fromURI)) {
                        String toFile = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.TO_PATH");
                        // The item is flagged as cached before DOWNLOADED is set, so a status
                        // listener reacting to DOWNLOADED sees isCached true.
                        cache.setCached(fromURI, true);
                        cache.setStatus(fromURI, CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.weldatro.anasheedmsharyafasy.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.weldatro.anasheedmsharyafasy.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Computed before the URI is removed from the pending set, because the
                        // removal would make isPending false.
                        boolean stoppingForeground = isCurrentCache || isPending(fromURI);
                        // clear the flag
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toFile);
                        if (stoppingForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }

                    }

                    // This block runs independently of the one above: a result for another cache
                    // file may update the active map and still be forwarded for that file.
                    if (!isCurrentCache) {
                        // download for a cache that is not the current one
                        String toFile = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.TO_PATH");
                        // Forwarding needs the tag, the URI and the destination path all
                        // non-empty; otherwise the result is dropped for the other cache.
                        if (cacheFileName != null && cacheFileName.length() > 0 &&
                            fromURI != null && fromURI.length() > 0 &&
                            toFile != null && toFile.length() > 0) {

                            // record the download in the file of that cache
                            // All downloader extras, including autoplay, are copied, and KEY and
                            // PATH are added. AudioCacheUpdaterReceiver reads those two back when
                            // the update finishes.
                            Intent setDownloaded = new Intent("com.weldatro.anasheedmsharyafasy.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver reads back when
                                // the update finishes.
                                setDownloaded.putExtras(intent.getExtras());
                            }
                            setDownloaded.putExtra("com.weldatro.anasheedmsharyafasy.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            setDownloaded.putExtra("com.weldatro.anasheedmsharyafasy.extra.KEY", fromURI);
                            setDownloaded.putExtra("com.weldatro.anasheedmsharyafasy.extra.PATH", toFile);
                            // Started through ContextCompat, which uses startForegroundService on
                            // Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
                        }
                    }
                }
            } else if ("com.weldatro.anasheedmsharyafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrentCache || cache.contains(fromURI))) {
                    long progressBytes = intent.getLongExtra("com.weldatro.anasheedmsharyafasy.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.weldatro.anasheedmsharyafasy.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        // Takes the text after the last '/' or, failing that, the last '\\'. For
                        // example, "/data/a/b.mp3" gives "b.mp3", and a path with no separator is
                        // shown whole.
                        int p = toPath.lastIndexOf('/');
                        if (p < 0) {
                            p = toPath.lastIndexOf('\\');
                        }
                        if (p >= 0) {
                            fileName = toPath.substring(p + 1);
                        }
                    }
                    // The byte counts are cast to int, so values above 2147483647 bytes wrap
                    // around.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Posts under the same id used by startForeground, so the foreground
                    // notification itself shows the progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
          } else if ("com.weldatro.anasheedmsharyafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrentCache || cache.contains(fromURI))) {
                    cache.setStatus(fromURI, CacheItemStatus.CANCELLED);
                    // The pending entry is cleared before counting down, so a later download()
                    // call for this URI queues it again.
                    boolean stopping = isCurrentCache || isPending(fromURI);
                    // clear the flag
                    if (stopping) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // At zero the current cache is saved and the foreground notification
                        // removed, just as after a successful download.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.weldatro.anasheedmsharyafasy.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrentCache || cache.contains(fromURI))) {
                    // Setting ERROR goes through statusListener, so STATUS_CHANGE is broadcast
                    // before the ERROR broadcast below.
                    cache.setStatus(fromURI, CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromURI, errorMessage);
                    } else {
                        // Without a message the error is broadcast with an empty file name, so
                        // listeners cannot tell which URI failed.
                        broadcastError();
                    }
                    // Uses the same rule as cancellation: results for the current cache, or for a
                    // still-pending URI, count one active download down.
                    boolean stopping = isCurrentCache || isPending(fromURI);
                    // clear the flag
                    if (stopping) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
