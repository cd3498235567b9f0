package com.evvono.quran.Yoruba.translation;

/**
 * How an episode that needs a download is played. The names are the values stored under the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    /** Play the episode from its URL while it loads. */
    STREAM,
    /** Download the episode into the cache first, then play the file. */
    DOWNLOAD
}
