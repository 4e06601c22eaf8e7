/*
 * Closes the loading dialog and forgets pendingInfoItem and infoTask. It then fills the track info
 * fields from the AudioItem alone and opens the track info dialog.
 */
package com.nortaza.jw_music;

/**
 * A Runnable implementation used to show the track info dialog
 */
final class InfoErrorPoster implements Runnable
{
    final Audio77277 activity;
    final AudioItem item;

    InfoErrorPoster(Audio77277 activity, AudioItem item)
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
        activity.removeDialog(Audio77277.DIALOG_LOADING_TRACK);
        // Cleared before the dialog opens, so no task or pending item is left behind once it is
        // showing.
        activity.pendingInfoItem = null;
        activity.infoTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Starts the dialog at the top instead of at the scroll position of the last one shown.
        activity.trackInfoScrollY = 0;

        // Update track info dialog
        activity.showingTrackInfo = true;
        activity.showDialog(Audio77277.DIALOG_TRACK_INFO);
    }
}
