/*
 * Reads the file at paths[0] with TrackInfo.read, passing null as its second argument, and hands
 * the result unchanged to the listener in onPostExecute; any further paths are ignored.
 */
package com.nortaza.jw_music;

/**
 * Reads the tags of the audio file at the given path.
 */
class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        return TrackInfo.read(paths[0], null);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoReceived(trackInfo);
    }
}
