/*
 * Receives track metadata for one AudioItem, fills the track-info fields on Audio77255 and
 * replaces the loading dialog with the track-info dialog.
 */
package com.nortaza.jw_music;

final class TrackMetadataCallback implements TrackInfoListener {
    final Audio77255 activity;
    final AudioItem item;

    TrackMetadataCallback(final Audio77255 outer, final AudioItem item) {
        this.activity = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio77255.DIALOG_GETTING_TRACK_INFO);
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null TrackInfo sets artist, album and year to empty rather than leaving old values;
        // title and description always come from the item itself.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.getArtist();
            this.activity.trackInfoAlbum = trackInfo.getAlbum();
            this.activity.trackInfoYear = trackInfo.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        // The scroll resets to 0 so a later scroll to trackInfoScrollY starts this dialog at the
        // top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.currentTask = null;
        this.activity.showDialog(Audio77255.DIALOG_TRACK_INFO);
    }
}
