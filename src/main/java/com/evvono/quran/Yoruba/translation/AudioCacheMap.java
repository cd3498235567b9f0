/*
 * Holds the cache entries in memory and converts them to and from one binary form. write and read
 * define that form, and both the Parcelable methods and the saved file use it, so changing write
 * means changing read in step. Entries are created lazily by the setters through entry, while the
 * getters fall back to CacheItem.none() and never add an entry. Status changes are pushed to a
 * single listener after the lock is released.
 */
package com.evvono.quran.Yoruba.translation;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.evvono.quran.Yoruba.translation.CacheItem.CacheItemState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from URI to CacheItem. Downloads are kept under the app's external
 * cache folder, one file per URI. The map travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable and is stored with write / read. Its methods are synchronized
 * because the screens' refresh tasks use it from a background thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /** The empty map that stands for no cache; writes to it are dropped. */
    public static final AudioCacheMap NONE = new AudioCacheMap();

    /**
     * Keyed by URI. It is touched only from synchronized methods, from entry (which those methods
     * call with the lock held) and from read, which fills a new map no other thread holds yet.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * There is at most one listener; setListener replaces it.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The item of a URI, created on first write; NONE hands out a detached one. */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // This way writes to NONE land in a throwaway item, and NONE stays empty.
            if (this != NONE) items.put(uri, item);
        }
        return item;
    }

    /** The app's external cache folder, the one Context.getExternalCacheDir() names. */
    @Override
    public String getCacheDirectory() {
        // Built from external storage with the package name written in, so no Context is needed.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evvono.quran.Yoruba.translation/cache").getPath();
    }

    @Override
    public synchronized CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        // Unknown URIs get CacheItem.none() instead of null, so callers can read its fields
        // directly.
        return item != null ? item : CacheItem.none();
    }

    @Override
    public synchronized boolean contains(String fileName) {
        // Unlike isCached, this is true as soon as any setter has made an entry, whether or not it
        // was downloaded.
        return items.containsKey(fileName);
    }

    @Override
    public synchronized boolean isCached(String fileName) {
        // Unknown URIs give false through the fallback item.
        return getItem(fileName).downloaded;
    }

    @Override
    public synchronized void setDownloaded(String fileName, boolean value) {
        entry(fileName).downloaded = value;
    }

    @Override
    public synchronized int getIndex(String fileName) {
        return getItem(fileName).index;
    }

    @Override
    public synchronized void setIndex(String fileName, int index) {
        entry(fileName).index = index;
    }

    @Override
    public synchronized CacheItemState getStatus(String fileName) {
        return getItem(fileName).status;
    }

    @Override
    public void setStatus(String fileName, CacheItemState status) {
        CacheListener changed;
        synchronized (this) {
            CacheItem item = entry(fileName);
            // The listener is captured under the lock and told only on a real change; setting the
            // same status twice notifies once.
            changed = item.status != status ? listener : null;
            item.status = status;
        }
        // Called outside the lock: the service's listener sends a broadcast.
        if (changed != null) changed.onStatusChanged(fileName, status);
    }

    @Override
    public void setStatusAt(String fileName, int index, CacheItemState status) {
        // These are two separately locked steps, so another thread may see the new index before
        // the new status.
        setIndex(fileName, index);
        setStatus(fileName, status);
    }

    @Override
    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    @Override
    public synchronized String getFilePath(String key) {
        String path = getItem(key).path;
        // An entry without a path gives an empty string rather than null, so getFileName always
        // has a value to wrap in a File.
        return path != null ? path : "";
    }

    @Override
    public synchronized String getFileName(String key) {
        // Only the last path segment is returned; an unknown key has an empty path and so an empty
        // name.
        return new File(getFilePath(key)).getName();
    }

    /** The cache folder plus a name made from the URI's MD5 and its file extension. */
    @Override
    public String computePath(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            // Each digest byte becomes two lowercase hex digits, and the mask keeps negative bytes
            // from widening; byte -1 gives "ff". An MD5 yields 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            // If MD5 or UTF-8 is unavailable, the string's hashCode in hex is used instead. It is
            // shorter, and different URIs can share it.
            name.append(Integer.toHexString(uri.hashCode()));
        }
        // getFileExtensionFromUrl gives the extension of the URL's last segment, or an empty
        // string; a URL ending in .mp3 yields a cached name ending in .mp3.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0) name.append('.').append(extension);
        // No map state is read here, so the method needs no lock.
        return new File(getCacheDirectory(), name.toString()).getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /** Writes every item; read gives back an equal map. */
    public synchronized void write(DataOutputStream out) throws IOException {
        // The layout is the count, then for each item its key, path, downloaded flag, status name
        // and index. Entries come in HashMap order, so two writes of equal maps may differ in
        // their bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            // writeUTF cannot take null, so a missing path is stored as empty and reads back as
            // empty, not null.
            out.writeUTF(item.path != null ? item.path : "");
            out.writeBoolean(item.downloaded);
            // Stored by name rather than ordinal, so reordering CacheItemState keeps old data
            // readable; renaming or removing a constant makes read fail.
            out.writeUTF(item.status.name());
            out.writeInt(item.index);
        }
    }

    public static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or below gives an empty map. A truncated stream ends in an EOFException
        // from the readers.
        for (int i = in.readInt(); i > 0; --i) {
            // A key that appears twice in the data reuses the earlier item and overwrites its
            // fields.
            CacheItem item = map.entry(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                item.status = CacheItemState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // Wrapped as an IOException so that callers handle corrupt data in one catch, as
                // the loader's ERROR branch does.
                throw new IOException("Unknown cache status", e);
            }
            item.index = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The map goes into the parcel in the form write gives it. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel cannot throw checked exceptions, so a failure here is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        // Written as a length-prefixed byte array, which createByteArray in CREATOR reads back.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // The listener is not parcelled, so a map read back has none.
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
