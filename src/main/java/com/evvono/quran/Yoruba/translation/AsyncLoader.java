package com.evvono.quran.Yoruba.translation;

import android.os.AsyncTask;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public abstract class AsyncLoader<P> extends AsyncTask<P, Integer, LoadResult> {
    protected final AsyncLoaderCallback callback;

    protected AsyncLoader(AsyncLoaderCallback callback) { this.callback = callback; }
}
