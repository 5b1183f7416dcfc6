/*
 * Runs File.delete on each path on AsyncTask's background thread and passes one combined result to
 * the callback.
 */
package com.solnorel.albarzanji.id;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the callback on the main thread whether
 * they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean value);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean gone = true;
        for (String path : paths) {
            final File file = new File(path);
            // The delete result is ignored. A path counts as gone when it no longer exists
            // afterwards, so a path already missing counts as deleted, and a non-empty folder that
            // delete can't remove makes the result false.
            file.delete();
            gone &= !file.exists();
        }
        return gone;
    }

    @Override
    protected void onPostExecute(Boolean gone) {
        this.callback.onResult(gone);
    }
}
