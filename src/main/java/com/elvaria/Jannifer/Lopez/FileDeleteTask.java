/*
 * Deletion runs on the AsyncTask worker thread, and one combined flag goes to the optional
 * listener. Nothing reports progress or the outcome for a single file.
 */
package com.elvaria.Jannifer.Lopez;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and reports on the main thread whether all are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean status);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean gone = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that no longer exists counts as gone, even one that never existed. Every path
            // is still tried after a failure, because &= evaluates its right side each time.
            gone &= file.delete() || !file.exists();
        }
        return gone;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
