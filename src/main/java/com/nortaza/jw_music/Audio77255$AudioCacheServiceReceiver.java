/*
 * Broadcast receiver holding an activity reference; its onReceive returns without reading the
 * intent.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77255$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio77255 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
