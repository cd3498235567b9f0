/*
 * Answers the download screens' policy questions with two fixed flags and a storage check that
 * reads the external storage state on every call.
 */
package com.evvono.quran.Yoruba.translation;

import android.os.Environment;

/** The rules the screens follow for cached downloads. */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** Downloaded entries are checked against the files on disk, so a removed file is not played. */
    public static boolean isVerifyFilesEnabled() {
        return true;
    }

    /** Entries left queued are not downloaded again without the user asking. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    /** True when the external storage that holds the cache folder is mounted for writing. */
    public static boolean isStorageAvailable() {
        // Read-only mounts report MEDIA_MOUNTED_READ_ONLY, so they count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
