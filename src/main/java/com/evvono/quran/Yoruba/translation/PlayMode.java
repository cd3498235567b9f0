package com.evvono.quran.Yoruba.translation;

// CONTRACT STUB: owner replaces it with the real class and keeps every member below.
public enum PlayMode {
    STREAM, DOWNLOAD
}
