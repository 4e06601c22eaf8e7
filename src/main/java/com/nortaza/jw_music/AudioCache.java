/*
 * Contract for the per-track download store that AudioCacheMap implements. Every method takes the
 * entry's id. Callers check hasEntry first when they must tell a missing entry apart from a
 * default one, and a single CacheListener hears about state changes.
 */
package com.nortaza.jw_music;

/**
 * The download cache: one entry per track id (the track's uri) with its state, resume position,
 * file and whether that file was downloaded completely.
 */
public interface AudioCache {

    /**
     * In AudioCacheMap this never returns null, because a missing id gives CacheItem.empty().
     */
    CacheItem getItem(String id);

    /**
     * The folder that downloaded files go to.
     */
    String getCachePath();

    void setListener(CacheListener listener);

    /**
     * In AudioCacheMap only setItemState and setStatus notify the listener, not the other setters.
     */
    void setProgress(String id, int progress);

    void setItemState(String id, int progress, CacheState state);

    void setStatus(String id, CacheState status);

    void setFilePath(String id, String filePath);

    void setComplete(String id, boolean complete);

    boolean hasEntry(String id);

    /**
     * True when the entry exists and its file was downloaded completely.
     */
    boolean isFileCached(String id);

    CacheState getStatus(String id);

    String getFilePath(String id);

    String getFileName(String id);

    /**
     * A path in the cache folder for the id's file.
     */
    String createFilePath(String id);
}
