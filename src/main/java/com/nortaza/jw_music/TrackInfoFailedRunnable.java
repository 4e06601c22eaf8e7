/*
 * Runnable that ends a failed track-info lookup on Audio77283. It closes the progress dialog and
 * clears the screen's item and task through the static helpers. It then fills the dialog fields
 * from the item alone and shows the dialog.
 */
package com.nortaza.jw_music;

/**
 * Shows the info dialog with only title and description, leaving artist, album, year and stream
 * status blank.
 */
final class TrackInfoFailedRunnable implements Runnable {
    final Audio77283 owner;
    final AudioItem item;

    TrackInfoFailedRunnable(Audio77283 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio77283.DIALOG_GETTING_TRACK_INFO_ID);
        Audio77283.clearTrackInfoItem(this.owner);
        Audio77283.clearCurrentTask(this.owner);
        this.owner.trackInfoTitle = this.item.getTitle();
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        Audio77283.resetTrackInfoScrollY(this.owner);
        // The flag and all fields are set before showDialog, so the dialog is filled from them.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio77283.DIALOG_TRACK_INFO_ID);
    }
}
