/*
 * Deletes one file on AsyncTask's background thread and hands the result to the callback on the
 * main thread through onPostExecute.
 */
package com.elmezo.Baqarasudaysibedon;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, and reports whether it
 * was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(final DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // False with no path, with a null first path, or when File.delete fails, for example when
        // the file does not exist; paths after the first are not read.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // A null callback makes the task run without telling anyone.
        if (callback != null) callback.onDeleteResult(deleted);
    }
}
