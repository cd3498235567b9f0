/*
 * Holds the parsed status-page numbers as public ints that default to zero, and a song title kept
 * non-null by its setter; the shared EMPTY instance means no data.
 */
package com.evvono.quran.Yoruba.translation;

/**
 * What a track-info lookup found: a live stream's status page (listeners, status, bitrate, song)
 * from {@link MetadataTask}. {@link #empty()} is the one shared "nothing found" result; callers
 * compare against it by identity.
 */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /** Non-zero while the stream is up (the status page's streamstatus). */
    public int streamStatus;
    private String songTitle = "";

    public static LoadResult empty() { return EMPTY; }

    public String getSongTitle() { return songTitle; }

    /**
     * A null title becomes empty, so getSongTitle never returns null.
     */
    void setSongTitle(String songTitle) { this.songTitle = songTitle != null ? songTitle : ""; }
}
