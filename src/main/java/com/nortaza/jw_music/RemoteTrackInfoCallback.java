/*
 * Completion handler for a stream-info request from an Audio77283 screen. It removes the waiting
 * dialog and clears the previous info. It then fills the owner's trackInfo fields from the item
 * and the server result and opens the track-info dialog.
 */
package com.nortaza.jw_music;

/**
 * Fills the info fields from stream server data, placing listener counts and bitrate in
 * trackInfoShoutcast.
 */
final class RemoteTrackInfoCallback implements StreamInfoListener {
    final Audio77283 owner;
    /**
     * The track whose title and description the dialog shows; the server result adds only the
     * status block.
     */
    final AudioItem item;

    RemoteTrackInfoCallback(Audio77283 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfoReceived(StreamInfo result) {
        // Removed first so the waiting dialog is gone before the info dialog appears.
        this.owner.removeDialog(Audio77283.DIALOG_GETTING_TRACK_INFO_ID);
        Audio77283.clearTrackInfoItem(this.owner);
        // StreamInfo.empty() is handled like null: the title is shown alone with no status block.
        if (result != null && result != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (result.getDescription().length() > 0) {
                // A non-empty description goes below the title after a blank line, e.g. "Title" +
                // sep + sep + "Desc".
                this.owner.trackInfoTitle = this.item.getTitle() + separator + separator + result.getDescription();
            } else {
                this.owner.trackInfoTitle = this.item.getTitle();
            }

            // Any non-zero status reads as online, and only zero as offline.
            String status = result.getOnlineStatus() != 0 ? this.owner.getString(R.string.metadata_status_online) : this.owner.getString(R.string.metadata_status_offline);
            StringBuilder msg = new StringBuilder();
            msg.append(status);
            msg.append(separator);
            // Each figure sits on its own line joined by the platform separator; current and
            // unique listeners share a single line.
            msg.append(this.owner.getString(R.string.metadata_current_listeners, new Object[] {result.getCurrentListeners(), result.getUniqueListeners()}));
            msg.append(separator);
            msg.append(this.owner.getString(R.string.metadata_peak_listeners, new Object[] {result.getPeakListeners()}));
            msg.append(separator);
            msg.append(this.owner.getString(R.string.metadata_max_listeners, new Object[] {result.getMaxListeners()}));
            msg.append(separator);
            msg.append(this.owner.getString(R.string.metadata_bitrate, new Object[] {result.getBitrate()}));
            this.owner.trackInfoShoutcast = msg.toString();
        } else {
            this.owner.trackInfoTitle = this.item.getTitle();
            this.owner.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so values from an earlier track never
        // reach this dialog.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        Audio77283.resetTrackInfoScrollY(this.owner);
        this.owner.showingTrackInfo = true;
        Audio77283.clearCurrentTask(this.owner);
        // Called last, after every trackInfo field has been assigned for this result.
        this.owner.showDialog(Audio77283.DIALOG_TRACK_INFO_ID);
    }
}
