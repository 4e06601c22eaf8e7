package com.nortaza.jw_music;

/**
 * Fills the track info dialog with only the item's title and image. Artist, album, year and stream
 * text are blanked so values from an earlier lookup never show.
 */
final class TrackInfoSuccessTaskV2 implements Runnable {
    final Audio77255 activity;
    final AudioItem item;

    TrackInfoSuccessTaskV2(final Audio77255 outer, final AudioItem item) {
        this.activity = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio77255.resetTrackInfo(this.activity);
        Audio77255.clearTrackInfoStatus(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoImageUrl = this.item.getImageUrl();
        Audio77255.updateTrackInfoViews(this.activity);
        // Set before showDialog(2) so the dialog opens already marked as showing.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
