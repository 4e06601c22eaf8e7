/*
 * Listens for the ringtone service's success and error broadcasts while the activity is started;
 * onReceive compares the action against both names but changes no state and shows nothing in
 * either case.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77277$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio77277 activity;

	public Audio77277$SetRingtoneReceiver(Audio77277 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(!"com.nortaza.jw_music.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.nortaza.jw_music.SetRingtoneService.ERROR".equals(action);
		}
	}
}
