/*
 * Deletes each path in doInBackground and hands one Boolean to the callback in onPostExecute. A
 * path counts as done when delete succeeds or nothing exists there afterwards.
 */
package com.evvono.quran.Yoruba.translation;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the result to its callback on the main thread:
 * true when every given file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean results);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean all = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that never existed fails delete but also fails exists, so it does not make
            // the result false; no paths at all gives true.
            if (!file.delete() && file.exists()) all = false;
        }
        return all;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) callback.onResult(result);
    }
}
