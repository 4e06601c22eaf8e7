/*
 * Saved with name() and restored with valueOf, so renaming a constant breaks saved playlists.
 */
package com.nortaza.jw_music;

/**
 * The order tracks play in, kept by name in the preferences.
 */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
