/*
 * Connects Audio77318 to the cache service by writing the activity's fields directly. On connect
 * it stores the service, marks the cache as bound and asks the service to load or queue this
 * screen's cache file. On disconnect it clears the bound flag and listTask. The activity can rely
 * on audioCacheService only after the connect callback has run.
 */
package com.nortaza.jw_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio77318CacheConnection implements ServiceConnection
{
	final Audio77318 activity;

	Audio77318CacheConnection(Audio77318 activity)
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
	    activity.cacheServiceBound = true;

	    // Load cache from file
	    activity.audioCacheService.loadOrQueue("Audio77318_cache.dat");

	    Audio77318.restoresSavedPosition();
	}

	/**
	 * On an unexpected disconnect the flag is dropped and listTask is cleared.
	 */
	public final void onServiceDisconnected(ComponentName name)
	{
	    activity.cacheServiceBound = false;
	    activity.listTask = null;

	    Audio77318.restoresSavedPosition();
	}
}
