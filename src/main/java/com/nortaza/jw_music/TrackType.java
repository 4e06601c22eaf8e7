/*
 * Classifies where a playlist entry's audio comes from, with checks for live streams and local
 * files.
 */
package com.nortaza.jw_music;

import java.util.Locale;

/**
 * Where a track comes from, as written in the R.array.*_track_types arrays: "asset" (a file in the
 * playlist's asset folder), "file" (a local file path), "remote" (a downloadable file at a URL),
 * "stream" (a live stream URL) or "playlist" (a remote .m3u or .pls whose entries replace it when
 * the playlist is expanded).
 */
public enum TrackType {
    ASSET, FILE, REMOTE, STREAM, PLAYLIST;

    /**
     * Unknown or missing names count as a local file.
     */
    static TrackType parse(String name) {
        try {
            // Case and surrounding spaces are ignored, so " stream " gives STREAM. A null name
            // throws inside the try and also gives FILE.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
        catch (RuntimeException e) {
            return FILE;
        }
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }

    public boolean isLocalFile() {
        return this == ASSET || this == FILE;
    }
}
