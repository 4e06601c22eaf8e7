/*
 * Turns a finished file or asset tag lookup into the track-info dialog. It closes the loading
 * dialog, clears the pending item and lookup, writes every trackInfo field on the activity, and
 * then shows DIALOG_TRACK_INFO, which reads those fields.
 */
package com.nortaza.jw_music;

/**
 * Callback class for when track info has been received for display in dialog
 */
final class TrackInfoCallback2 implements TrackInfoListener
{
    final Audio77277 activity;
    final AudioItem item;

    TrackInfoCallback2(Audio77277 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills the shared track-info fields, then shows the info dialog. A null info blanks artist,
     * album and year instead of failing. Title and description always come from the item.
     */
    public final void onTrackInfoReceived(TrackInfo info)
    {
        // Removed before anything else, on success and failure alike.
        activity.removeDialog(Audio77277.DIALOG_LOADING_TRACK);
        activity.pendingInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        if (info != null)
        {
            // Tags are copied as read, so a tag the file lacks arrives here as null rather than as
            // an empty string.
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // No SHOUTcast info here
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Each newly shown dialog starts scrolled to the top.
        activity.trackInfoScrollY = 0;

        // Update track info dialog
        activity.showingTrackInfo = true;
        // The fields must all be set before showDialog, because a dialog shown before is only
        // re-prepared from them.
        activity.infoTask = null;
        // Showing a dialog that has already been shown just calls onPrepareDialog
        activity.showDialog(Audio77277.DIALOG_TRACK_INFO);
    }
}
