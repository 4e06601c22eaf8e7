package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds an activity field but ignores every broadcast it receives.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio77318 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts are not handled by this activity.
	}
}
