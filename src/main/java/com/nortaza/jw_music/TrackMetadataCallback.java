package com.nortaza.jw_music;

/**
 * Fills the track info dialog with tag data for a single track.
 */
final class TrackMetadataCallback implements TrackInfoListener {
    final Audio77255 activity;
    final AudioItem item;

    TrackMetadataCallback(final Audio77255 outer, final AudioItem item) {
        this.activity = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio77255.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result leaves artist, album and year blank. The title always comes from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.getArtist();
            this.activity.trackInfoAlbum = trackInfo.getAlbum();
            this.activity.trackInfoYear = trackInfo.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Single tracks have no stream text.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoImageUrl = this.item.getImageUrl();
        Audio77255.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // Status is cleared after the views are updated and before dialog 2 is shown.
        Audio77255.clearTrackInfoStatus(this.activity);
        this.activity.showDialog(2);
    }
}
