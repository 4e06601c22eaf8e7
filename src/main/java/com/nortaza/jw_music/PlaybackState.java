/*
 * Renaming a constant changes the string that receivers of that broadcast must parse.
 */
package com.nortaza.jw_music;

/**
 * The player's state, sent by name in AudioService's STATE_CHANGED broadcast.
 */
public enum PlaybackState {
    Preparing, Stopped, Playing, Paused
}
