package com.evvono.quran.Yoruba.translation;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
