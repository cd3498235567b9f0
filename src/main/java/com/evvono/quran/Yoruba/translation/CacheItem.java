package com.evvono.quran.Yoruba.translation;

import android.content.Context;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING;

        public String getLabel(Context context) { return name(); }
    }

    public boolean downloaded;
    public CacheItemState status = CacheItemState.NONE;
    public int index;
    public String path;

    public static CacheItem none() { return new CacheItem(); }
}
