package com.weldatro.anasheedmsharyafasy;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track info loads. The activity keeps the running one in a single field of this
 * type, whichever kind it is, so that cancelling the progress dialog or destroying the activity
 * can cancel it. A cancelled load never calls its listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onLoaded(String title, String album, String artist, String year);
    }

    /**
     * What a file that can't be read reports: title, album, artist and year all empty.
     */
    static String[] noTags() {
        return new String[]{"", "", "", ""};
    }

    /**
     * Reads title, album, artist and year from a retriever whose source is set. A missing tag is
     * "", never null, so the dialog only has to test the length.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                readTag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                readTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                readTag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    private static String readTag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    /**
     * release() declares IOException on newer SDKs and nothing on older ones; either way a
     * failure to release changes nothing for the tags already read.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread from onPostExecute, so the listener may touch the dialogs.
     */
    static void report(Listener listener, String[] tags) {
        if (listener != null) {
            if (tags == null || tags.length < 4) {
                tags = noTags();
            }
            listener.onLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
