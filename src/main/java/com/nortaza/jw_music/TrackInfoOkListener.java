/*
 * Clears Audio77277's showingTrackInfo flag when the track-info dialog's OK button is clicked; the
 * button id is ignored.
 */
package com.nortaza.jw_music;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener 
{
	final Audio77277 activity;
	
	TrackInfoOkListener(Audio77277 activity)
	{
		this.activity = activity;
	}
	
    /**
     * Same reset as the cancel path, so both OK and cancel clear the flag.
     */
    public final void onClick(DialogInterface dialog, int id)
    {
    	activity.showingTrackInfo = false;
    }
}
