package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors FileDownloader progress into the cache map. Ids the current map has no entry for are
 * ignored, for example after a different cache was loaded.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(final AudioCacheService service){
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.nortaza.jw_music.FileDownloader.broadcast.DOWNLOADING".equals(action)){
            final String id = intent.getStringExtra("com.nortaza.jw_music.extra.FROM_URI");
            if (id != null && id.length() > 0){
                if (service.cache.hasEntry(id)){
                    final String filePath = intent.getStringExtra("com.nortaza.jw_music.extra.TO_PATH");
                    service.cache.setStatus(id, CacheState.DOWNLOADING);
                    service.broadcastDownloading(id, filePath);
                }
            }
        }

        if ("com.nortaza.jw_music.FileDownloader.broadcast.DOWNLOADED".equals(action)){
            final String id = intent.getStringExtra("com.nortaza.jw_music.extra.FROM_URI");
            if (id != null && id.length() > 0){
                if (service.cache.hasEntry(id)){
                    final String filePath = intent.getStringExtra("com.nortaza.jw_music.extra.TO_PATH");
                    // Marked complete before the status change, so a listener reacting to
                    // DOWNLOADED already sees a complete item.
                    service.cache.setComplete(id, true);
                    service.cache.setStatus(id, CacheState.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.nortaza.jw_music.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(id, filePath, autoplay);
                }
            }
        }else if ("com.nortaza.jw_music.FileDownloader.broadcast.CANCELLED".equals(action)){
            final String id = intent.getStringExtra("com.nortaza.jw_music.extra.FROM_URI");
            if (id != null && id.length() > 0) {
                if (service.cache.hasEntry(id))
                    service.cache.setStatus(id, CacheState.CANCELLED);
            }
        }else if ("com.nortaza.jw_music.FileDownloader.broadcast.ERROR".equals(action)){
            final String id = intent.getStringExtra("com.nortaza.jw_music.extra.FROM_URI");
            if (id != null && id.length() > 0) {
                if (service.cache.hasEntry(id)) {
                    service.cache.setStatus(id, CacheState.ERROR);
                    final String errorMsg = intent.getStringExtra("com.nortaza.jw_music.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0)
                        service.broadcastFileError(errorMsg);
                    else
                        service.broadcastError();
                }
            }
        }
    }
}
