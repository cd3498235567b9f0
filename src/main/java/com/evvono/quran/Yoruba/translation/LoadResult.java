package com.evvono.quran.Yoruba.translation;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public int streamStatus;

    public static LoadResult empty() { return EMPTY; }
    public String getSongTitle() { return ""; }
}
