/*
 * Each stage has its own running, done, failed and cancelled states, except saving, which has no
 * cancelled state, so one stored name tells both the stage last reached and how it ended.
 */
package com.elmezo.Baqarasudaysibedon;

/**
 * Status of a playlist manager's most recent operation: loading, expanding or saving a playlist.
 * The managers store it by name in their shared preferences.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
