/*
 * Receives SetRingtoneService's success and error broadcasts for Audio77318, registered in onStart
 * and unregistered in onStop; neither action leads to any work.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio77318 activity;
	
	public SetRingtoneReceiver(Audio77318 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.nortaza.jw_music.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.nortaza.jw_music.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
