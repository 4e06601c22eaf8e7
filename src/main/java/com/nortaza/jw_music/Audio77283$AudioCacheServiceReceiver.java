package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards every broadcast to Audio77283.refreshCacheStatus; the intent itself is not read.
 */
public class Audio77283$AudioCacheServiceReceiver extends BroadcastReceiver {
   Audio77283 activity;

   @Override
   public void onReceive(Context context, Intent intent) {
      Audio77283.refreshCacheStatus();
   }
}
