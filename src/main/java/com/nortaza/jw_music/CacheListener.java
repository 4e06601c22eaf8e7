/*
 * Single-method callback given an entry's id and its new state.
 */
package com.nortaza.jw_music;

/**
 * Told by an AudioCache when an entry's state changes.
 */
public interface CacheListener {

    void onStatusChanged(String id, CacheState state);
}
