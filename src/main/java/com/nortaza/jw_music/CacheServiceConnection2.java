package com.nortaza.jw_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection that handles cache service binding
 */
final class CacheServiceConnection2 implements ServiceConnection
{
    final Audio77257 activity;

    CacheServiceConnection2(Audio77257 activity)
    {
        this.activity = activity;
    }

    /**
     * The cache file name is fixed per activity class, so this cache stays apart from the one
     * Audio77261 loads.
     */
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // Get service reference
        activity.audioCacheService = ((AudioCacheService)((ServiceBinder)service).getService());
        activity.cacheBound = true;

        // Load cache from file
        activity.audioCacheService.loadOrQueue("Audio77257_cache.dat");

        Audio77257.getPlaybackOptions();
    }

    /**
     * On an unexpected disconnect the flag is dropped and resetCacheState runs.
     */
    public final void onServiceDisconnected(ComponentName name)
    {
        activity.cacheBound = false;
        activity.resetCacheState();

        Audio77257.getPlaybackOptions();
    }
}
