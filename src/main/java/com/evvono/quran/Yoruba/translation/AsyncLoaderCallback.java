/*
 * Each method receives the loader that reports, so one listener can tell several loads apart.
 */
package com.evvono.quran.Yoruba.translation;

/**
 * Receives an {@link AsyncLoader}'s outcome on the main thread.
 */
public interface AsyncLoaderCallback {
    void onLoaded(AsyncLoader loader, LoadResult result);
    void onError(AsyncLoader loader, Throwable error);
    void onProgress(AsyncLoader loader, int actionCode);
}
