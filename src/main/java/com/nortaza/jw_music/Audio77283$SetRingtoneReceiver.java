/*
 * Receiver that the activity registers in onStart for the ringtone service's RINGTONE_SET and
 * ERROR broadcasts. It holds the activity it was built for and compares each broadcast's action
 * with those two actions.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77283$SetRingtoneReceiver extends BroadcastReceiver {
   final Audio77283 activity;

   public Audio77283$SetRingtoneReceiver(Audio77283 activity) {
      super();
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
