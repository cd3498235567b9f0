/*
 * One callback; an implementation must check for null before reading from the track info.
 */
package com.evvono.quran.Yoruba.translation;

/**
 * Receives the tags that {@link AssetInfoTask} or {@link FileMetadataTask} read, on the main
 * thread; null when none could be read.
 */
public interface PodcastInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
