/*
 * Clears the screen's showingTrackInfo flag when the track-info dialog is dismissed by cancelling,
 * such as with the back key.
 */
package com.nortaza.jw_music;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener 
{
	final Audio77277 activity;
	
	TrackInfoCancelListener(Audio77277 activity)
	{
		this.activity = activity;
	}
	
	/**
	 * A cancel dismissal clears the flag, matching the OK button path.
	 */
	public final void onCancel(DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}
}
