/*
 * Holds one cache entry's plain public state, plus the status enum whose constants map to display
 * strings; none() builds an unattached entry for lookups that miss.
 */
package com.evvono.quran.Yoruba.translation;

import android.content.Context;

/**
 * One entry of the audio cache: the file a URI was downloaded to, whether the download finished,
 * the item's status and its saved playback position (index, in milliseconds).
 */
public class CacheItem {
    public enum CacheItemState {
        /**
         * NONE carries 0 instead of a string resource id, so getLabel skips getString for it.
         */
        NONE(0),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        READY(R.string.cache_status_ready),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        STREAMING(R.string.cache_status_streaming);

        private final int labelId;

        CacheItemState(int labelId) {
            this.labelId = labelId;
        }

        /** The text shown for this status; NONE has none. */
        public String getLabel(Context context) {
            return labelId == 0 ? "" : context.getString(labelId);
        }
    }

    public boolean downloaded;
    public CacheItemState status = CacheItemState.NONE;
    public int index;
    public String path = "";

    /** A detached item that stands for a URI the cache does not hold. */
    public static CacheItem none() {
        CacheItem item = new CacheItem();
        // Callers can tell a none() item by index -1; the other fields keep their defaults:
        // downloaded false, status NONE, path empty.
        item.index = -1;
        return item;
    }
}
