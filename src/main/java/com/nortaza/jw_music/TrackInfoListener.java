/*
 * Single callback through which a tag lookup reports its result.
 */
package com.nortaza.jw_music;

/**
 * Receives a FileInfoTask's or AssetInfoTask's result on the UI thread; null means it failed.
 */
interface TrackInfoListener {

    void onTrackInfoReceived(TrackInfo trackInfo);
}
