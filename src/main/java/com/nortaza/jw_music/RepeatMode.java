/*
 * Saved with name() and read back with valueOf in playlist files.
 */
package com.nortaza.jw_music;

/**
 * What happens when a track ends: stop after the last, repeat the track, or wrap to the first.
 */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
