/*
 * Lists the stages and outcomes of loading, expanding and saving a playlist, each stage with its
 * own cancel or error value.
 */
package com.fennorex.koffee.music;

/**
 * What the playlist service last did, as stored in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
