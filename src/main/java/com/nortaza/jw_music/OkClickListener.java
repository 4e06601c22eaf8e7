package com.nortaza.jw_music;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener 
{
	final Audio77257 activity;
	
	OkClickListener(Audio77257 activity)
	{
		this.activity = activity;
	}
	
    /**
     * Same reset as the cancel path, so both OK and cancel clear the flag.
     */
    public final void onClick(DialogInterface v, int id)
    {
    	activity.showingTrackInfo = false;
    }
}
