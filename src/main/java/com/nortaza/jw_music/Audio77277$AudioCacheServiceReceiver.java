/*
 * Broadcast receiver with a package-visible Audio77277 reference whose onReceive ignores every
 * intent it receives.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77277$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio77277 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
