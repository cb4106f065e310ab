package com.weldatro.anasheedmsharyafasy;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the listener on the main thread whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface OnDeleteListener {
        void onDeleted(boolean deleted);
    }

    private final OnDeleteListener listener;

    public FileDeleteTask(OnDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null || params[0].length() == 0) {
            return false;
        }
        return new File(params[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleted(deleted != null && deleted);
        }
    }
}
