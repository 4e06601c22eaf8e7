/*
 * Single callback through which a stream-statistics lookup reports back.
 */
package com.nortaza.jw_music;

/**
 * Receives a RemoteInfoTask's result on the UI thread; null or StreamInfo.empty() means it failed.
 */
interface StreamInfoListener {

    void onStreamInfoReceived(StreamInfo streamInfo);
}
