/*
 * Value type for one playlist track, passed between the service and the screens inside intents as
 * a Parcelable. Its Type decides where the player reads the audio from and whether the audio cache
 * may keep it. For playback, a track's identity is its kind, URI and title, not object equality.
 */
package com.evvono.quran.Yoruba.translation;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset name inside the playlist's folder (ASSET), a path
 * on the device (FILE), or an http URL (STREAM, LIVE_STREAM, PODCAST). duration is in seconds,
 * 0 when unknown; date is the feed's date text as given (DateParser reads it).
 */
public class AudioItem implements Parcelable {
    /** The track kinds; word is the one used in the *_track_types arrays (see Playlist). */
    public enum Type {
        ASSET("asset"), FILE("file"), STREAM("stream"), LIVE_STREAM("live"), PODCAST("podcast");

        public final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() { return this == LIVE_STREAM; }

        /** The type a *_track_types word stands for; an unknown word is a STREAM. */
        public static Type fromWord(String word) {
            for (Type type : values()) {
                // Matching ignores case and surrounding spaces, and null is compared as empty. For
                // example, " Podcast " gives PODCAST, while "video" or null gives STREAM.
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String date;
    /**
     * Measured in seconds, unlike the player's positions, which are in milliseconds.
     */
    public int duration;
    /**
     * Items built with the no-argument constructor are STREAM.
     */
    public Type type = Type.STREAM;

    public AudioItem() { }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same as no real track (an empty uri). */
    public static AudioItem empty() { return new AudioItem("", "", "", Type.STREAM); }

    /** Null-safe isSameItem: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same object. A null a with a non-null b gives false, and
        // a null b fails inside isSameItem.
        return a == b || (a != null && a.isSameItem(b));
    }

    /** Same kind, uri and title. */
    public boolean isSameItem(AudioItem other) {
        // TextUtils.equals treats two nulls as equal. Description, album and the other fields are
        // ignored, so items that differ only in those count as the same track.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() { return type == Type.ASSET; }

    /** A file in the device's file system (not an asset). */
    public boolean isLocalFile() { return type == Type.FILE; }

    /** Can only be streamed, never kept in the audio cache. */
    public boolean isStreamOnly() { return type == Type.LIVE_STREAM; }

    /** A remote recording that can be downloaded to the audio cache before it is played. */
    public boolean requiresDownload() { return type == Type.STREAM || type == Type.PODCAST; }

    /** Remote tracks share their URL; an asset name or device path means nothing to others. */
    public boolean shouldShareUri() { return type != Type.ASSET && type != Type.FILE && !TextUtils.isEmpty(uri); }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // Reads happen in exactly the order writeToParcel writes, and Java evaluates the
            // constructor's arguments left to right, which keeps the first four reads in order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.values()[in.readInt()]);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type is written by ordinal, so the order of the enum's constants is part of the
        // parcel format.
        dest.writeInt(type.ordinal());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(date);
        dest.writeInt(duration);
    }
}
