/*
 * Links an Audio77277 screen to the cache service. On connect it stores the service and sets
 * cacheServiceConnected, then has the service load this screen's cache file. On disconnect it
 * clears the flag and pendingOperation. Both callbacks end with the same static Audio77277 call.
 */
package com.nortaza.jw_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection that handles cache service binding
 */
final class SecondaryConnection implements ServiceConnection
{
    final Audio77277 activity;

    SecondaryConnection(Audio77277 activity)
    {
        this.activity = activity;
    }

    /**
     * The cache file name is fixed per activity class, so this cache stays apart from those of
     * the other screens.
     */
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // Get service reference
        activity.audioCacheService = ((AudioCacheService)((ServiceBinder)service).getService());
        activity.cacheServiceConnected = true;

        // Load cache from file
        activity.audioCacheService.loadOrQueue("Audio77277_cache.dat");

        Audio77277.restoresSavedPosition();
    }

    /**
     * On an unexpected disconnect the flag is dropped and the pending operation cleared.
     */
    public final void onServiceDisconnected(ComponentName name)
    {
        activity.cacheServiceConnected = false;
        activity.pendingOperation = null;

        Audio77277.restoresSavedPosition();
    }
}
