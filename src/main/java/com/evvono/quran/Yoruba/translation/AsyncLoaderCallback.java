package com.evvono.quran.Yoruba.translation;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public interface AsyncLoaderCallback {
    void onLoaded(AsyncLoader loader, LoadResult result);
    void onError(AsyncLoader loader, Throwable error);
    void onProgress(AsyncLoader loader, int actionCode);
}
