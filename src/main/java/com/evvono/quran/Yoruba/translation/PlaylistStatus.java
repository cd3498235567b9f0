/*
 * Names the stages of a playlist manager's three actions, LOAD, EXPAND and SAVE, each running from
 * an in-progress state to success or an error. LOAD and EXPAND can also end cancelled; SAVE
 * cannot. UNKNOWN comes before any action.
 */
package com.evvono.quran.Yoruba.translation;

/**
 * What a playlist manager service is doing or last did. Each manager keeps the name of its latest
 * status in its shared preferences (key "STATUS") and sends it in the STATUS extra of its
 * PLAYLIST_NOT_LOADED and ERROR broadcasts.
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    /** LOAD: reading the saved file. */
    LOADING,
    /** LOAD: the saved list is younger than the maximum age and was loaded. */
    FRESH,
    /** LOAD: the saved list is older than the maximum age (or dated in the future). */
    STALE,
    /** LOAD: there is no saved file. */
    NOT_FOUND,
    /** LOAD: the saved file could not be read or holds no readable playlist. */
    ERROR_LOADING,
    CANCELLED_LOADING,
    /** EXPAND: fetching the station playlists and podcast feeds. */
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    /** SAVE (or EXPAND with SAVE_AFTER_EXPANDING): writing the file. */
    SAVING,
    SAVED,
    ERROR_SAVING
}
