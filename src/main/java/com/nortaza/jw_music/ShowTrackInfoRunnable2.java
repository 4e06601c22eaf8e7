package com.nortaza.jw_music;

/**
 * Shows the info dialog with only title and source, leaving artist, album, genre and stream status
 * blank.
 */
final class ShowTrackInfoRunnable2 implements Runnable {
    final Audio77281 owner;
    final AudioItem item;

    ShowTrackInfoRunnable2(Audio77281 audio, AudioItem audioItem) {
        super();
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio77281 audio = this.owner;
        Audio77281.access$4400(audio);
        Audio77281 audio2 = this.owner;
        Audio77281.access$5100(audio2);
        this.owner.infoTitle = this.item.getTitle();
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoStreamStatus = "";
        this.owner.infoSource = this.item.getSource();
        Audio77281 audio3 = this.owner;
        Audio77281.access$4800(audio3);
        this.owner.infoDialogShown = true;
        this.owner.showDialog(2);
    }
}
