package com.nortaza.jw_music;

/**
 * Fills the info fields from fetched track metadata, then removes dialog 3 and shows dialog 2.
 */
final class ShowTrackInfoCallback implements TrackInfoListener {
    final Audio77279 owner;
    final AudioItem item;

    ShowTrackInfoCallback(Audio77279 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataReceived(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio77279 audio = this.owner;
        Audio77279.access$4400(audio);
        this.owner.infoTitle = this.item.getTitle();
        // A null result still opens the dialog, with artist, album and genre blank rather than
        // null.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.getArtist();
            this.owner.infoAlbum = trackInfo.getAlbum();
            this.owner.infoGenre = trackInfo.getGenre();
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }

        this.owner.infoStreamStatus = "";
        this.owner.infoSource = this.item.getSource();
        Audio77279 audio2 = this.owner;
        Audio77279.access$4800(audio2);
        // The cancel and click listeners reset this flag when the dialog closes.
        this.owner.infoDialogShown = true;
        Audio77279 audio3 = this.owner;
        Audio77279.access$5100(audio3);
        this.owner.showDialog(2);
    }
}
