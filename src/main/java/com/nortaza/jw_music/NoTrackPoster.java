package com.nortaza.jw_music;

import android.widget.Toast;

/**
 * Runnable that removes the loading dialog and shows the unable_to_get_track_info message; unlike
 * InfoErrorPoster, it leaves pendingInfoItem and infoTask as they are.
 */
final class NoTrackPoster implements Runnable 
{
	final Audio77277 activity;

	NoTrackPoster(Audio77277 activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Leaves the track-info fields untouched and reports the failure only as a long toast.
	 */
	public final void run()
	{
		activity.removeDialog(Audio77277.DIALOG_LOADING_TRACK);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
