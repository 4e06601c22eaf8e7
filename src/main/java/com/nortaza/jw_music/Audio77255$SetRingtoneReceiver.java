/*
 * Receives the ringtone service's result broadcasts, registered by the activity in onStart for the
 * RINGTONE_SET and ERROR actions; onReceive reads the action and changes no activity state.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77255$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio77255 activity;

    public Audio77255$SetRingtoneReceiver(Audio77255 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!"com.nortaza.jw_music.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.nortaza.jw_music.SetRingtoneService.ERROR".equals(action);
        }
    }
}
