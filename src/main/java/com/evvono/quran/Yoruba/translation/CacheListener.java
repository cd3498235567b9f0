/*
 * Receives each status change of a cached file, named by file name, as a CacheItemState.
 */
package com.evvono.quran.Yoruba.translation;

import com.evvono.quran.Yoruba.translation.CacheItem.CacheItemState;

/** Told each time the status of a cached URI changes. */
public interface CacheListener {
    void onStatusChanged(String fileName, CacheItemState status);
}
