package com.weldatro.anasheedmsharyafasy;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.registerCache) to the app's
 * private file of that name, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    // Its own id, so that its foreground notification never replaces the download progress.
    private static final int NOTIFICATION_ID = 5101;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification a service started by startForegroundService shows, on the channel
     * AudioCacheService uses (created here with the same settings when it is missing).
     */
    static Notification foregroundNotification(Context context, int textId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(textId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Written beside the index and renamed over it, so a failed write keeps the last good index.
     */
    static void write(Context context, String fileName, String text) throws IOException {
        FileOutputStream out = context.openFileOutput(fileName + ".tmp", Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        File temp = context.getFileStreamPath(fileName + ".tmp");
        if (!temp.renameTo(context.getFileStreamPath(fileName))) {
            temp.delete();
            throw new IOException("Unable to write " + fileName);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start comes from startForegroundService, which from Android O on wants
        // startForeground soon after, whatever is still queued before it.
        startForeground(NOTIFICATION_ID, foregroundNotification(this, R.string.cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result;
        if (cache == null) {
            // nothing registered under that name, so there is nothing to write
            result = "CANCELLED";
        } else {
            try {
                write(this, fileName, cache.toJson());
                result = "SAVED";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.weldatro.anasheedmsharyafasy.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
