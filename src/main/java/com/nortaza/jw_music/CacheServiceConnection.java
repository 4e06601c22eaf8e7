/*
 * Handles binding to the cache service. On connect it takes the AudioCacheService from the binder,
 * sets serviceBound and asks the service to load or queue the named cache file. On disconnect it
 * clears the flag and the activity's audioCache reference.
 */
package com.nortaza.jw_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio77255 activity;

    CacheServiceConnection(final Audio77255 outer) {
        this.activity = outer;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder has to be a ServiceBinder whose service is an AudioCacheService; any other
        // type makes this cast throw ClassCastException.
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceBound = true;
        this.activity.audioCacheService.loadOrQueue("Audio77255_cache.dat");
        Audio77255.restoresSavedPosition();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.serviceBound = false;
        this.activity.audioCache = null;
        Audio77255.restoresSavedPosition();
    }
}
