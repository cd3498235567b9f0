package com.evvono.quran.Yoruba.translation;

import android.os.Parcel;
import android.os.Parcelable;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, FILE, STREAM, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() { return this == LIVE_STREAM; }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String date;
    public int duration;
    public Type type;

    public static AudioItem empty() { return new AudioItem(); }
    public static boolean areSame(AudioItem a, AudioItem b) { return false; }
    public boolean isSameItem(AudioItem other) { return false; }
    public boolean isAsset() { return false; }
    public boolean isLocalFile() { return false; }
    public boolean isStreamOnly() { return false; }
    public boolean requiresDownload() { return false; }
    public boolean shouldShareUri() { return false; }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) { return new AudioItem(); }
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
    public int describeContents() { return 0; }
    public void writeToParcel(Parcel dest, int flags) { }
}
