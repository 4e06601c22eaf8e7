/*
 * Loading, saving and expanding each have a done and an error value; only loading and expanding
 * have a cancelled one.
 */
package com.nortaza.jw_music;

/**
 * A playlist manager's status, kept by name in its preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, SAVING, EXPANDING, FRESH, STALE, NOT_FOUND, SAVED, EXPANDED,
    ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
