/*
 * Runnable that ends a track info lookup that gave no usable result. It closes dialog 3, drops the
 * lookup state and opens dialog 2 with the fallback text.
 */
package com.nortaza.jw_music;

/**
 * Fills the track info dialog with only the item's title and description. Artist, album, year and
 * stream text are blanked so values from an earlier lookup never show.
 */
final class Audio77318InfoErrorRunnable implements Runnable {
    final Audio77318 activity;
    final AudioItem item;

    Audio77318InfoErrorRunnable(final Audio77318 outer, final AudioItem item) {
        this.activity = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay open under dialog 2.
        this.activity.removeDialog(Audio77318.DIALOG_GETTING_TRACK_INFO);
        this.activity.trackInfoItem = null;
        // Clearing backgroundTask makes any later cancel of dialog 3 do nothing.
        this.activity.backgroundTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        // The scroll starts at the top for the new content.
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog(Audio77318.DIALOG_TRACK_INFO) so the dialog opens already marked as showing.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio77318.DIALOG_TRACK_INFO);
    }
}
