package com.nortaza.jw_music;

/**
 * A Runnable implementation used to show the track info dialog
 */
final class ShowTrackInfoTask implements Runnable
{
    final Audio77257 activity;
    final AudioItem item;

    ShowTrackInfoTask(Audio77257 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows the dialog from item data alone. Every metadata field is blanked so values from an
     * earlier track never carry over.
     */
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopTrackInfoLoading();
        activity.clearInfoTask();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoExtra = item.getDescription();
        activity.prepareTrackInfo();

        // Update track info dialog
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
