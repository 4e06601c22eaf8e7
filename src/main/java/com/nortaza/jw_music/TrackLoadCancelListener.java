/*
 * Handles cancelling Audio77277's loading dialog by stopping the running info lookup, forgetting
 * the pending item and removing the dialog.
 */
package com.nortaza.jw_music;

import android.content.DialogInterface;

final class TrackLoadCancelListener implements DialogInterface.OnCancelListener 
{
	final Audio77277 activity;

	TrackLoadCancelListener(Audio77277 activity)
	{
		this.activity = activity;
	}

	/**
	 * Acts only while a lookup is pending. cancel(true) may interrupt it, and the reference is
	 * cleared afterwards so a later cancel finds nothing to do.
	 */
	public final void onCancel(DialogInterface dialog)
	{
		if (activity.infoTask != null)
		{
			activity.infoTask.cancel(true);
			activity.infoTask = null;
			activity.pendingInfoItem = null;
			// Removing rather than dismissing discards the managed dialog, so it is built anew if
			// shown again.
			activity.removeDialog(Audio77277.DIALOG_LOADING_TRACK);	
		}
	}
}
