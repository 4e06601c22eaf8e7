/*
 * Enum holding a single player kind, STREAM, and no data or behavior.
 */
package com.nortaza.jw_music;

public enum PlayerType {
    STREAM
}
