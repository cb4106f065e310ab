package com.weldatro.anasheedmsharyafasy;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its uri: a remote file over http(s), or a local file path.
 */
public class UrlLoadTask extends TrackInfoTask<String, String[]> {

    private final Listener listener;

    public UrlLoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String uri = (params != null && params.length > 0) ? params[0] : null;
        if (uri == null || uri.length() == 0) {
            return noTags();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource(String) takes local paths only; the form with headers reads remote
            // uris.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An unreachable or unreadable file reports empty tags, and the dialog shows the
            // playlist's title instead.
            return noTags();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
