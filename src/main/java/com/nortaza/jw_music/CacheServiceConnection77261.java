package com.nortaza.jw_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection77261 implements ServiceConnection
{
	final Audio77261 activity;

	CacheServiceConnection77261(Audio77261 activity)
	{
	    this.activity = activity;
	}

	/**
	 * The cache file name is fixed per activity class, so this cache stays apart from the one
	 * Audio77257 loads.
	 */
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
	    // Get service reference
	    activity.audioCacheService = ((AudioCacheService)((ServiceBinder)service).getService());
	    activity.cacheBound = true;

	    // Load cache from file
	    activity.audioCacheService.loadOrQueue("Audio77261_cache.dat");

	    Audio77261.getPlaybackOptions();
	}

	/**
	 * On an unexpected disconnect the flag is dropped and resetCacheState runs.
	 */
	public final void onServiceDisconnected(ComponentName name)
	{
	    activity.cacheBound = false;
	    activity.resetCacheState();

	    Audio77261.getPlaybackOptions();
	}
}
