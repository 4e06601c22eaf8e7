package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service. Replies for any file other than the one
 * currently loading are ignored as stale.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service){
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.nortaza.jw_music.AudioCacheLoader.broadcast.LOADED".equals(action)){
            String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.loadedFile = filename;
                // The loaded map replaces the service's cache outright. The previous map and its
                // listener are dropped.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.nortaza.jw_music.extra.AUDIO_CACHE");

                if (filename.equals(service.pendingFile))
                    service.pendingFile = "";
                // The new map gets a LoadedCacheListener, not the ServiceCacheListener set in
                // onCreate.
                service.cache.setListener(new LoadedCacheListener(this));
                service.broadcastLoaded(filename);
                // The loading flags are cleared only after the new cache and the LOADED broadcast
                // are in place.
                service.loading = false;
                service.loadingFile = "";
            }
        }else if ("com.nortaza.jw_music.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
            String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {

                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        }else if ("com.nortaza.jw_music.AudioCacheLoader.broadcast.ERROR".equals(action)){
            String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {

                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
