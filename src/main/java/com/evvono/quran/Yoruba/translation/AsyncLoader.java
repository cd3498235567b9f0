/*
 * Base for loads run as AsyncTasks. onPostExecute prefers the error to the result, so a load that
 * stored an error reports only onError, even if it also returned a result.
 */
package com.evvono.quran.Yoruba.translation;

import android.os.AsyncTask;

/**
 * A background load that reports to an {@link AsyncLoaderCallback} on the main thread: the result
 * through onLoaded, or the failure a subclass stored in {@link #error} through onError. With no
 * callback nothing is reported here.
 */
public abstract class AsyncLoader<P> extends AsyncTask<P, Integer, LoadResult> {
    protected final AsyncLoaderCallback callback;

    /** Set by doInBackground when the load failed. */
    protected Throwable error;

    protected AsyncLoader(AsyncLoaderCallback callback) { this.callback = callback; }

    @Override
    protected void onPostExecute(LoadResult result) {
        // A loader without a callback runs only for its side effects.
        if (callback == null) {
            return;
        }
        if (error != null) {
            callback.onError(this, error);
        } else {
            callback.onLoaded(this, result);
        }
    }
}
