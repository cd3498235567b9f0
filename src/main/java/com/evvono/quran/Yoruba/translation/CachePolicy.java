package com.evvono.quran.Yoruba.translation;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public final class CachePolicy {
    public static boolean isVerifyFilesEnabled() { return false; }
    public static boolean isAutoDownloadEnabled() { return false; }
    public static boolean isStorageAvailable() { return false; }
}
