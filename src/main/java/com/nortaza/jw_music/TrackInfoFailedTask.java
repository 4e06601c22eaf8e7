package com.nortaza.jw_music;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable 
{
	final Audio77257 activity;

	TrackInfoFailedTask(Audio77257 activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Leaves the track-info fields untouched and reports the failure only as a long toast.
	 */
	public final void run()
	{
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
