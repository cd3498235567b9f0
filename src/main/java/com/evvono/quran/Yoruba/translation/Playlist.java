package com.evvono.quran.Yoruba.translation;

import android.content.Context;

import java.io.IOException;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum PlaybackOrder { AUTOMATIC, MANUAL }
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String folder;
    public String className;
    public String classNameSubstring;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaybackOrder playbackOrder = PlaybackOrder.AUTOMATIC;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    public static boolean isExpandable(Context context, int typesResId, int filesResId) { return false; }
    public static void prepare() { }
    public int size() { return 0; }
    public AudioItem getItem(int index) { return null; }
    public String getItemUri(int index) { return null; }
    public int indexOf(AudioItem item) { return -1; }
    public int indexOfUri(String uri) { return -1; }
    public int getCurrentIndex() { return -1; }
    public AudioItem getCurrentItem() { return null; }
    public void setCurrentIndex(int index) { }
    public boolean isCurrentIndex(int index) { return false; }
    public boolean isValidIndex(int index) { return false; }
    public boolean isIdentical(Object other) { return this == other; }
    public boolean isSameAs(Playlist other) { return false; }
    public boolean moveToNext(AdvanceReason reason) { return false; }
    public boolean moveToPrevious() { return false; }

    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String folder;
        public String ownerClassName;
        public PlaybackOrder playbackOrder;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        public PlaylistBuilder(Context context) { }
        public PlaylistBuilder(String id, String title) { }
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) { return this; }
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public Playlist build() { return new Playlist(); }
        public void cancel() { }
        public boolean isCancelled() { return false; }
        public boolean isStarted() { return false; }
        public boolean isRunning() { return false; }
        public boolean isPaused() { return false; }
    }

    public static class PlaylistFile {
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        public long timestamp;

        public PlaylistFile() { }
        public PlaylistFile(Playlist playlist) { }
        public void read(Context context, String filename) throws IOException { }
        public void write(Context context, String filename) throws IOException { }
        public Playlist getPlaylist(Context context) { return null; }
        public boolean isReading() { return false; }
        public boolean isWriting() { return false; }
        public boolean isCancelled() { return false; }
        public boolean hasFailed() { return false; }
    }
}
