/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY, reading the value when it runs,
 * not when it is constructed.
 */
package com.nortaza.jw_music;

import android.widget.ScrollView;

final class ScrollToBottom implements Runnable 
{
	final Audio77277 activity;
	final ScrollView scrollView;
	
	ScrollToBottom(Audio77277 activity, ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}
	
	/**
	 * Restores only the saved vertical offset. The horizontal offset is always set to 0.
	 */
	public final void run()
	{
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
