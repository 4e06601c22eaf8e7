package com.nortaza.jw_music;

import android.view.View;

final class BlinkTask77261 implements Runnable
{
final Audio77261 activity;

BlinkTask77261(Audio77261 activity)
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
		if (activity.pendingRefresh)
			activity.currentTimeView.setVisibility(View.VISIBLE);
		else
			activity.currentTimeView.setVisibility(View.INVISIBLE);
		activity.pendingRefresh = !activity.pendingRefresh;
	}
}
}
