/*
 * Called with one lookup's result for the AudioItem it was made with. It closes the waiting dialog
 * and clears the owner's track info item and current task. It fills every info field and resets
 * the scroll position, and only then opens the track info dialog.
 */
package com.nortaza.jw_music;

/**
 * Fills the info fields from fetched track metadata, then removes dialog 3 and shows dialog 2.
 */
final class LocalTrackInfoCallback implements TrackInfoListener {
    final Audio77283 owner;
    final AudioItem item;

    LocalTrackInfoCallback(Audio77283 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio77283.DIALOG_GETTING_TRACK_INFO_ID);
        Audio77283.clearTrackInfoItem(this.owner);
        // Title and description always come from the item, never from the fetched tags.
        this.owner.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, with artist, album and year blank rather than
        // null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.getArtist();
            this.owner.trackInfoAlbum = trackInfo.getAlbum();
            this.owner.trackInfoYear = trackInfo.getYear();
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // Always blank for this kind of result, so an earlier track's value never shows.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        Audio77283.resetTrackInfoScrollY(this.owner);
        // The cancel and click listeners reset this flag when the dialog closes.
        this.owner.showingTrackInfo = true;
        Audio77283.clearCurrentTask(this.owner);
        this.owner.showDialog(Audio77283.DIALOG_TRACK_INFO_ID);
    }
}
