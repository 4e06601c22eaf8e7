/*
 * Callback for a file track's metadata lookup. It copies the tags, plus the item's own title and
 * description, into Audio77318's trackInfo fields. It clears the lookup state and then shows the
 * track info dialog.
 */
package com.nortaza.jw_music;

/**
 * Fills the info fields from fetched track metadata, then removes dialog 3 and shows dialog 2.
 */
final class Audio77318FileInfoListener implements TrackInfoListener {
    final Audio77318 owner;
    final AudioItem item;

    Audio77318FileInfoListener(Audio77318 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.owner.removeDialog(Audio77318.DIALOG_GETTING_TRACK_INFO);
        this.owner.trackInfoItem = null;
        // The title always comes from the item, never from the tags.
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

        // Files have no stream text. Blanking it keeps text from an earlier stream lookup out of
        // the dialog.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        // The scroll resets to 0 so the new content opens at the top, and Audio77318ScrollRunnable
        // applies it.
        this.owner.trackInfoScrollY = 0;
        // The cancel and click listeners reset this flag when the dialog closes.
        this.owner.showingTrackInfo = true;
        // With backgroundTask null, a later cancel of dialog 3 finds no lookup to stop.
        this.owner.backgroundTask = null;
        this.owner.showDialog(Audio77318.DIALOG_TRACK_INFO);
    }
}
