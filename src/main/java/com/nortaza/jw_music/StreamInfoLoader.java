/*
 * Turns a finished stream-statistics lookup into the track-info dialog. onStreamInfoReceived
 * closes the loading dialog, clears the activity's pending item and lookup, writes the activity's
 * trackInfo fields, then shows DIALOG_TRACK_INFO. The dialog reads those fields, so every one is
 * written before showDialog is called.
 */
package com.nortaza.jw_music;

/**
* Callback class for when stream info has been received for display in dialog
*/
final class StreamInfoLoader implements StreamInfoListener
{
	/**
	 * The screen whose trackInfo fields and dialogs this callback drives.
	 */
	final Audio77277 activity;
	/**
	 * The row the lookup was started for; its title and description reach the dialog on success
	 * and failure alike.
	 */
	final AudioItem item;

	StreamInfoLoader(Audio77277 activity, AudioItem item)
	{
	    this.activity = activity;
	    this.item = item;
	}

	/**
	 * Fills the dialog fields from stream metadata. Info counts as empty only when it is the
	 * StreamInfo.empty() instance itself, since the test compares references.
	 */
	public final void onStreamInfoReceived(StreamInfo info)
	{
	    // Removed first, so the loading dialog is gone whatever the lookup returned.
	    activity.removeDialog(Audio77277.DIALOG_LOADING_TRACK);
	    activity.pendingInfoItem = null;
	    if (info != null && info != StreamInfo.empty())
	    {
	        String ln = System.getProperty("line.separator");

	        // Example: item title "Radio" and song "Intro" give "Radio", two line breaks, then
	        // "Intro". An empty song title leaves just the item title.
	        if (info.getDescription().length() > 0)
	            activity.trackInfoTitle = item.getTitle() + ln + ln + info.getDescription(); // Title - line break - stream metadata
	        else
	            activity.trackInfoTitle = item.getTitle();
	        // A non-zero status reads as online. The summary lists status, current and unique
	        // listeners, peak, maximum and bitrate, one per line.
	        activity.trackInfoShoutcast =
	                ((info.getOnlineStatus() != 0) ? activity.getString(R.string.metadata_status_online) :
	                   activity.getString(R.string.metadata_status_offline)) + ln +
	                activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + ln +
	                activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + ln +
	                activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + ln +
	                activity.getString(R.string.metadata_bitrate, info.getBitrate());
	    }
	    else
	    {
	        // A failed lookup still shows the dialog, with the item's title and no stream summary.
	        activity.trackInfoTitle = item.getTitle();
	        activity.trackInfoShoutcast = "";
	    }
	    // Artist, album and year are always blank for streams, whatever info holds.
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    // The description comes from the playlist item, not from the stream.
	    activity.trackInfoDescription = item.getDescription();
	    activity.trackInfoScrollY = 0;

	    // Update track info dialog
	    activity.showingTrackInfo = true;
	    // With infoTask cleared, a later cancel of the loading dialog finds no lookup to cancel.
	    activity.infoTask = null;
	    // Showing a dialog that has already been shown just calls onPrepareDialog
	    activity.showDialog(Audio77277.DIALOG_TRACK_INFO);
	}
}
