package com.weldatro.anasheedmsharyafasy;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.weldatro.anasheedmsharyafasy.CacheItem.CacheItemStatus;

import org.json.JSONException;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Records a finished download in a cache file that is not the current one. SET_DOWNLOADED marks
 * KEY downloaded at PATH in the cache named AUDIO_CACHE_FILENAME (the registered map when there is
 * one, else the saved file) and saves it; SAVED, CANCELLED or ERROR carry every extra it was given.
 */
public class AudioCacheUpdater extends IntentService {
    // Its own id, so that its foreground notification never replaces the download progress.
    private static final int NOTIFICATION_ID = 5102;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by startForegroundService, which from Android O on wants startForeground soon.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this, R.string.cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.weldatro.anasheedmsharyafasy.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.KEY");
        String path = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.PATH");
        String result;
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                if (cache == null) {
                    if (getFileStreamPath(fileName).exists()) {
                        cache = AudioCacheMap.fromJson(AudioCacheLoader.read(this, fileName), AudioCacheService.defaultCacheSize());
                    } else {
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                cache.setPath(key, path);
                cache.setCached(key, true);
                cache.setStatus(key, CacheItemStatus.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, cache.toJson());
                result = "SAVED";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.weldatro.anasheedmsharyafasy.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
