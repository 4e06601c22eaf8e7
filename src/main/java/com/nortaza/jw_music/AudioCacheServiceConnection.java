package com.nortaza.jw_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binding callback for the cache service that, once connected, asks it to load or queue this
 * activity's cache file name.
 */
final class AudioCacheServiceConnection implements ServiceConnection {
    final Audio77279 owner;

    AudioCacheServiceConnection(Audio77279 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.owner.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.owner.cacheServiceBound = true;
        this.owner.cacheService.loadOrQueue("Audio77279_cache.dat");
        Audio77279 audio = this.owner;
        Audio77279.access$4600();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The cacheService reference is kept; only the bound flag is cleared.
        this.owner.cacheServiceBound = false;
        Audio77279.access$7400(this.owner);
        Audio77279 audio = this.owner;
        Audio77279.access$4600();
    }
}
