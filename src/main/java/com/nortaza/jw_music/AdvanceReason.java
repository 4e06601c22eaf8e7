/*
 * A value passed along with each move to another track.
 */
package com.nortaza.jw_music;

/**
 * Why the current track moves on: MANUAL always moves (and wraps); TRACK_COMPLETED follows the
 * repeat mode.
 */
public enum AdvanceReason {
    MANUAL, TRACK_COMPLETED
}
