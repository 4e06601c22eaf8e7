/*
 * Eleven constants; the cache tasks set PLAYING, STREAMING, PAUSED and STOPPED from playback.
 */
package com.nortaza.jw_music;

/**
 * State of one cache entry: its download, and what the player does with it (shown in its row).
 */
public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
