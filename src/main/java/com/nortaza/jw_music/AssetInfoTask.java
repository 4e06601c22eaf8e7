/*
 * Reads the tags of the first asset passed to execute in doInBackground, giving TrackInfo.read no
 * path. It hands the result to the listener in onPostExecute.
 */
package com.nortaza.jw_music;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an opened asset.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // execute must get at least one descriptor. Any further descriptors are ignored.
        return TrackInfo.read(null, assets[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoReceived(trackInfo);
    }
}
