package com.ixlerel.dev2092.app59576;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Receives the result of the delete. */
    public interface DeleteCallback {
        void onComplete(boolean succeed);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. delete also returns false when the file did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Not called if the task was cancelled, because AsyncTask calls onCancelled instead.
        callback.onComplete(deleted);
    }
}
