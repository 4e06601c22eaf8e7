/*
 * Runnable that blinks Audio77318's current time label by setting its visibility from
 * showTimeOnNextBlink.
 */
package com.nortaza.jw_music;

import android.view.View;

final class Audio77318ProgressListener implements Runnable
{
final Audio77318 activity;

Audio77318ProgressListener(Audio77318 activity)
{
	this.activity = activity;
}

/**
 * Each run flips visibility once, so the label blinks only while the task is posted repeatedly. It
 * does nothing while the view is null.
 */
public final void run()
{
	if (activity.currentTimeView != null)
	{
		if (activity.showTimeOnNextBlink)
			activity.currentTimeView.setVisibility(View.VISIBLE);
		else
			activity.currentTimeView.setVisibility(View.INVISIBLE);
		// The flag flips after each use, so a run that shows the label makes the next run hide it.
		activity.showTimeOnNextBlink = !activity.showTimeOnNextBlink;
	}
}
}
