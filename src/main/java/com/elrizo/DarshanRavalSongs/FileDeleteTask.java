/*
 * Deletes a file on the AsyncTask background thread and returns the result to a callback on the
 * main thread.
 */
package com.elrizo.DarshanRavalSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete also returns false when the file is already gone.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback runs on the main thread, so listeners such as AudioCacheMap's need no
        // locking of their own.
        callback.onDeleted(result);
    }
}
