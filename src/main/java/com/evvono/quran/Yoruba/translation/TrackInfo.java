/*
 * Public mutable holder of a track's artist, album and year; the constructor turns nulls into "",
 * so a fresh instance never holds null.
 */
package com.evvono.quran.Yoruba.translation;

/**
 * A track's tags as read from its file; a tag that is missing is "".
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
