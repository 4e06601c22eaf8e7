/*
 * Mutable holder whose package-level fields are written directly by same-package code and read
 * through two getters; a new item starts with state NONE, complete false and an empty path.
 */
package com.nortaza.jw_music;

/**
 * One entry of the download cache. Its progress is the track's resume position in milliseconds.
 */
public class CacheItem {

    private static final CacheItem EMPTY = new CacheItem();

    CacheState state = CacheState.NONE;
    int progress;
    String filePath = "";
    boolean complete;

    /**
     * The shared item that stands for no entry.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    public CacheState getState() {
        return state;
    }

    /**
     * True once the file was downloaded completely.
     */
    public boolean isComplete() {
        return complete;
    }
}
