/*
 * Shows track info for an item from the item alone. It removes the loading dialog, clears the
 * pending item and task, and sets the title and description from the item with the scroll at the
 * top.
 */
package com.nortaza.jw_music;

final class TrackInfoSuccessTaskV2 implements Runnable {
    final Audio77255 activity;
    final AudioItem item;

    TrackInfoSuccessTaskV2(final Audio77255 outer, final AudioItem item) {
        this.activity = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio77255.DIALOG_GETTING_TRACK_INFO);
        this.activity.pendingTrackItem = null;
        this.activity.currentTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // Artist, album, year and stream status are blanked so text from a track shown earlier
        // does not appear in this dialog.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog(Audio77255.DIALOG_TRACK_INFO) so the dialog opens already marked as showing.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio77255.DIALOG_TRACK_INFO);
    }
}
