/*
 * Lookups are all keyed by the item's URI, including the parameters named fileName and key.
 * AudioCacheMap implements this with entries that the setters create on first use, while getters
 * on an unknown URI return defaults.
 */
package com.evvono.quran.Yoruba.translation;

import com.evvono.quran.Yoruba.translation.CacheItem.CacheItemState;

/** The audio cache: for each URI its local file, download flag, status and playback position. */
public interface AudioCacheStore {
    String getCacheDirectory();

    CacheItem getItem(String fileName);

    boolean contains(String fileName);

    /** True once the URI's download finished (until its file is deleted). */
    boolean isCached(String fileName);

    void setDownloaded(String fileName, boolean value);

    /** The saved playback position. */
    int getIndex(String fileName);

    void setIndex(String fileName, int index);

    CacheItemState getStatus(String fileName);

    void setStatus(String fileName, CacheItemState status);

    /** Sets the status and the playback position together. */
    void setStatusAt(String fileName, int index, CacheItemState status);

    void setPath(String key, String path);

    /**
     * AudioService treats an empty result as meaning there is no local file.
     */
    String getFilePath(String key);

    String getFileName(String key);

    /** The path under the cache directory that a download of the URI is saved to. */
    String computePath(String uri);

    void setListener(CacheListener listener);
}
