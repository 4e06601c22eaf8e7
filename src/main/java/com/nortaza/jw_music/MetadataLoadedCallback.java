/*
 * Turns a stream-info lookup for one AudioItem into the track-info dialog. It removes the loading
 * dialog, sets the title and status text from the item and the stream data, blanks artist, album
 * and year, clears the task, then shows the dialog.
 */
package com.nortaza.jw_music;

final class MetadataLoadedCallback implements StreamInfoListener {
    final Audio77255 activity;
    final AudioItem item;

    MetadataLoadedCallback(final Audio77255 outer, final AudioItem item) {
        this.activity = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfoReceived(StreamInfo streamInfo) {
        this.activity.removeDialog(Audio77255.DIALOG_GETTING_TRACK_INFO);
        this.activity.pendingTrackItem = null;
        // The comparison with StreamInfo.empty() is by reference, so only that exact instance, or
        // null, falls back to the bare title with no status text.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            // The description is added only when it is non-empty. For example, title "Jazz" and
            // description "Live" give "Jazz", an empty line, then "Live".
            if (streamInfo.getDescription().length() > 0) {
                this.activity.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + streamInfo.getDescription();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            // Five lines: online or offline (any nonzero status counts as online), current and
            // unique listeners, peak listeners, maximum listeners, then bitrate.
            this.activity.trackInfoShoutcast = (streamInfo.getOnlineStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)) + lineSeparator + this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())}) + lineSeparator + this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.getPeakListeners())}) + lineSeparator + this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.getMaxListeners())}) + lineSeparator + this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.getBitrate())});
        }
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.currentTask = null;
        this.activity.showDialog(Audio77255.DIALOG_TRACK_INFO);
    }
}
