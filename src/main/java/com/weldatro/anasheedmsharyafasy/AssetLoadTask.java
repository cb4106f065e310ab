package com.weldatro.anasheedmsharyafasy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track. Assets sit inside the APK with no path of their own, so the
 * retriever reads the asset's slice of the APK through its file descriptor, offset and length.
 */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetLoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = (params != null && params.length > 0) ? params[0] : null;
        if (afd == null) {
            return noTags();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the retriever can't parse has no tags to show, which is not an error
            return noTags();
        } finally {
            release(retriever);
            // The activity opened the descriptor for this task only
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
