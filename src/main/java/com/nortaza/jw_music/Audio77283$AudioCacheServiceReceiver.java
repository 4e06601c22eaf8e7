package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reads Audio77283.restoresSavedPosition on every broadcast; the intent itself is not read.
 */
public class Audio77283$AudioCacheServiceReceiver extends BroadcastReceiver {
   Audio77283 activity;

   @Override
   public void onReceive(Context context, Intent intent) {
      Audio77283.restoresSavedPosition();
   }
}
