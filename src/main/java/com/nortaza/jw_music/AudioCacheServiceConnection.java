/*
 * Tracks the cache service binding for an Audio77283: connecting stores the service, marks it
 * bound and loads or queues the cache file, while disconnecting clears the flag and the playlist
 * job. Both paths end by restoring the saved position.
 */
package com.nortaza.jw_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
    final Audio77283 owner;

    AudioCacheServiceConnection(Audio77283 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Throws ClassCastException unless the binder is a ServiceBinder.
        this.owner.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.owner.cacheServiceBound = true;
        this.owner.audioCacheService.loadOrQueue("Audio77283_cache.dat");
        Audio77283.restoresSavedPosition();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The audioCacheService reference is kept; only the bound flag is cleared.
        this.owner.cacheServiceBound = false;
        Audio77283.clearPlaylistJob(this.owner);
        Audio77283.restoresSavedPosition();
    }
}
