package com.weldatro.anasheedmsharyafasy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, each download on its own thread, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the extras it was started with. The CANCEL action
 * stops the download of FROM_URI at once.
 */
public class FileDownloader extends Service {
    /**
     * Running downloads by uri. Static, so that a CANCEL reaches a download that an earlier
     * instance of the service started: a download reports through the application context and
     * runs to its end even if the service goes.
     */
    private static final Map<String, Download> downloads = new ConcurrentHashMap<>();

    private Handler handler;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            String fromURI = intent.getStringExtra("com.weldatro.anasheedmsharyafasy.extra.FROM_URI");
            if (fromURI != null && fromURI.length() > 0) {
                Download download = downloads.get(fromURI);
                if ("com.weldatro.anasheedmsharyafasy.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                    if (download != null) {
                        download.cancel();
                    } else {
                        // Nothing runs for it (a queued mark left from before): it is reported
                        // anyway, so that its state leaves QUEUED.
                        broadcast(this, "CANCELLED", intent.getExtras(), null);
                    }
                } else if (download == null) {
                    download = new Download(getApplicationContext(), intent.getExtras());
                    downloads.put(fromURI, download);
                    new Thread(download, "FileDownloader").start();
                }
            }
        }
        stopIfIdle();
        return Service.START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    static void broadcast(Context context, String result, Bundle extras, Bundle more) {
        Intent broadcast = new Intent("com.weldatro.anasheedmsharyafasy.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        if (more != null) {
            broadcast.putExtras(more);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    private final class Download implements Runnable {
        private final Context context;
        private final Bundle extras;
        private final String fromURI;
        private final String toPath;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(Context context, Bundle extras) {
            this.context = context;
            this.extras = extras;
            fromURI = extras.getString("com.weldatro.anasheedmsharyafasy.extra.FROM_URI");
            toPath = extras.getString("com.weldatro.anasheedmsharyafasy.extra.TO_PATH", "");
        }

        /**
         * Called on the main thread. Closing the connection wakes a read that waits on the
         * server; that is done on a thread of its own, since it may touch the network.
         */
        void cancel() {
            cancelled = true;
            final HttpURLConnection c = connection;
            if (c != null) {
                new Thread(c::disconnect, "FileDownloader.cancel").start();
            }
        }

        @Override
        public void run() {
            // Written beside the target and renamed at the end, so a partial file is never taken
            // for a cached one.
            File part = new File(toPath + ".part");
            String result;
            String message = null;
            HttpURLConnection c = null;
            try {
                if (toPath.length() == 0) {
                    throw new IOException(context.getString(R.string.download_failed));
                }
                broadcast(context, "DOWNLOADING", extras, null);
                c = (HttpURLConnection) new URL(fromURI).openConnection();
                connection = c;
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                String accept = extras.getString("com.weldatro.anasheedmsharyafasy.extra.ACCEPT_HEADER");
                if (accept != null && accept.length() > 0) {
                    c.setRequestProperty("Accept", accept);
                }
                checkCancelled();
                int code = c.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException(context.getString(R.string.download_http_error, code));
                }
                String type = c.getContentType();
                if (type != null) {
                    // "text/html; charset=utf-8" is compared as "text/html"
                    type = type.split(";")[0].trim().toLowerCase(Locale.US);
                    ArrayList<String> refused = extras.getStringArrayList("com.weldatro.anasheedmsharyafasy.extra.UNACCEPTABLE_MIME_TYPES");
                    if (refused != null && refused.contains(type)) {
                        throw new IOException(context.getString(R.string.download_refused_type, type));
                    }
                }
                long total = Math.max(0, c.getContentLength());
                File dir = part.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                long done = 0;
                long lastReport = 0;
                InputStream in = c.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        checkCancelled();
                        out.write(buffer, 0, count);
                        done += count;
                        // a few reports a second are enough for the notification
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= 250) {
                            lastReport = now;
                            reportProgress(done, total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                checkCancelled();
                reportProgress(done, (total > 0) ? total : done);
                if (!part.renameTo(new File(toPath))) {
                    throw new IOException(context.getString(R.string.download_failed));
                }
                result = "DOWNLOADED";
            } catch (IOException | RuntimeException e) {
                // a cancel closes the connection, which shows here as a failed read, or, while
                // the request is still being sent, as the HTTP client's RuntimeException
                result = cancelled ? "CANCELLED" : "ERROR";
                message = e.getMessage();
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
            if (!"DOWNLOADED".equals(result)) {
                part.delete();
            }
            // Removed before the result goes out, so that a download asked for on the result
            // starts anew.
            downloads.remove(fromURI);
            Bundle more = new Bundle();
            if ("ERROR".equals(result)) {
                more.putString("com.weldatro.anasheedmsharyafasy.extra.ERROR_MESSAGE",
                        (message != null && message.length() > 0) ? message : context.getString(R.string.download_failed));
            }
            broadcast(context, result, extras, more);
            handler.post(FileDownloader.this::stopIfIdle);
        }

        private void checkCancelled() throws InterruptedIOException {
            if (cancelled) {
                throw new InterruptedIOException();
            }
        }

        private void reportProgress(long done, long total) {
            Bundle more = new Bundle();
            more.putLong("com.weldatro.anasheedmsharyafasy.extra.PROGRESS_BYTES", done);
            more.putLong("com.weldatro.anasheedmsharyafasy.extra.TOTAL_BYTES", total);
            more.putString("com.weldatro.anasheedmsharyafasy.extra.TO_PATH", toPath);
            broadcast(context, "PROGRESS", extras, more);
        }
    }
}
