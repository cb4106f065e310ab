/*
 * Loads a saved cache index off the main thread. read pulls the private file into a string, and
 * onHandleIntent parses it at the default cache size. The outcome is then reported through a local
 * broadcast whose action ends in the result word. AudioCacheUpdater also calls read.
 */
package com.weldatro.anasheedmsharyafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the cache index saved in the app's private file FILENAME, registers it with
 * AudioCacheService.registerCache and broadcasts LOADED; otherwise FILE_NOT_FOUND, CANCELLED or
 * ERROR. Each result carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The whole file is gathered in 8 KB chunks and decoded only at the end, so a UTF-8 character
     * split across two chunks still decodes whole.
     */
    static String read(Context context, String fileName) throws IOException {
        FileInputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Stops at end of stream, when read returns -1.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            // Closed even when reading fails, so the descriptor is not kept open.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is broadcast for a null intent, since there is no file name to report.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.weldatro.anasheedmsharyafasy.extra.MERGE_AND_DELETE", false);
        String result;
        // An empty name counts as no name, so it reports ERROR rather than FILE_NOT_FOUND.
        if (fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap cache = AudioCacheMap.fromJson(read(this, fileName), AudioCacheService.defaultCacheSize());
                // Registered before LOADED, because the service's receiver looks it up by name.
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // A result of LOADED, for example, gives the action ending in ".broadcast.LOADED".
        Intent broadcast = new Intent("com.weldatro.anasheedmsharyafasy.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.FILENAME", fileName);
        broadcast.putExtra("com.weldatro.anasheedmsharyafasy.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
