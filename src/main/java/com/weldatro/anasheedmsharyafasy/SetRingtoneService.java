package com.weldatro.anasheedmsharyafasy;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. It copies the track's audio
 * into the public Ringtones, Notifications or Alarms folder, enters the copy in MediaStore with
 * the matching IS_RINGTONE, IS_NOTIFICATION or IS_ALARM flag, sets it with RingtoneManager, and
 * reports RINGTONE_SET or ERROR by local broadcast. The activity has already checked the storage,
 * the permissions and the kind of track before it starts this service.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.weldatro.anasheedmsharyafasy.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.weldatro.anasheedmsharyafasy.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.weldatro.anasheedmsharyafasy.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_RINGTONE_URI = "com.weldatro.anasheedmsharyafasy.SetRingtoneService.RINGTONE_URI";
    private static final String EXTRA_MESSAGE = "com.weldatro.anasheedmsharyafasy.extra.MESSAGE";
    private static final String EXTRA_ERROR_MESSAGE = "com.weldatro.anasheedmsharyafasy.extra.ERROR_MESSAGE";

    private static final String ACTION_RINGTONE_SET = "com.weldatro.anasheedmsharyafasy.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.weldatro.anasheedmsharyafasy.SetRingtoneService.ERROR";

    /**
     * The download cache that the activity shares with the cache service.
     */
    private static final String CACHE_NAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory = getDirectory(type);
        // A stream has no end to copy, and without storage there is nowhere to copy to
        if (item == null || item.uri == null || item.uri.length() == 0 || directory == null
                || (item.trackType != null && item.trackType.isLiveStream())
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(type, getString(R.string.set_sound_failed));
            return;
        }

        String fileName = getFileName(item.uri);
        String title = item.title != null && item.title.length() > 0 ? item.title : stripExtension(fileName);
        Uri ringtoneUri = null;
        InputStream in = null;
        try {
            in = openAudio(item, folder);
            ringtoneUri = saveToMediaStore(in, directory, fileName, title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the provider's refusals and a SecurityException when
            // settings may not be written
            e.printStackTrace();
            if (ringtoneUri != null) {
                getContentResolver().delete(ringtoneUri, null, null);
            }
            broadcastError(type, getString(R.string.set_sound_failed));
            return;
        } finally {
            close(in);
        }

        Intent broadcast = new Intent(ACTION_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        broadcast.putExtra(EXTRA_RINGTONE_URI, ringtoneUri.toString());
        broadcast.putExtra(EXTRA_MESSAGE, getString(R.string.set_sound_done, title));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The public folder of each RingtoneManager type; null for any other type.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * The downloaded copy when the cache holds one, saving a second transfer; else the bundled
     * asset from the playlist's folder; else the remote file over HTTP.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_NAME);
        if (cache != null && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return new FileInputStream(path);
            }
        }
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            // Closing the stream releases the connection
            return connection.getInputStream();
        }
        throw new FileNotFoundException(item.uri);
    }

    /**
     * Writes the audio into the public folder and returns its MediaStore row. From Android 10 on
     * MediaStore owns that folder: the row is made first with a RELATIVE_PATH, and the bytes go
     * through the row's output stream (a DATA value is refused there). Before Android 10 the app
     * writes the file itself and enters its path as DATA.
     */
    private Uri saveToMediaStore(InputStream in, String directory, String fileName, String title, int type)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // Pending keeps other apps off the row until its bytes are complete
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + fileName);
            }
            try {
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("No output for " + uri);
                }
                copy(in, out);
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } catch (IOException | RuntimeException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Can't create " + dir);
            }
            File file = new File(dir, fileName);
            copy(in, new FileOutputStream(file));
            // A row left from an earlier copy of the same file would be a second entry
            String path = file.getAbsolutePath();
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            values.put(MediaStore.MediaColumns.DATA, path);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + path);
            }
        }
        return uri;
    }

    /**
     * Closes the output, which is what completes the file.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The last segment of the uri without its query: "http://host/a/b.mp3?x=1" gives "b.mp3".
     */
    private static String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "sound.mp3";
        }
        return name;
    }

    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * MediaStore needs a type it can match with the extension; an unknown one counts as MP3,
     * the usual format of tracks.
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        }
        return type != null ? type : "audio/mpeg";
    }

    private void broadcastError(int type, String message) {
        Intent broadcast = new Intent(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
