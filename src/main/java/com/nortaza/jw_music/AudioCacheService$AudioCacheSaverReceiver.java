package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results. Saved, cancelled and error replies each end the save, then load
 * the file loadOrQueue queued behind it.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service){
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.nortaza.jw_music.AudioCacheSaver.broadcast.SAVED".equals(action)){
            String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
            // Replies for a file other than the one being saved are ignored.
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastSaved(filename);
                service.saving = false;
                // savingFile is cleared before loading the queued file. A later save of the new
                // file is therefore not blocked.
                service.savingFile = "";

                if (service.pendingFile != null && service.pendingFile.length() > 0){
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }else if ("com.nortaza.jw_music.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
            String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";

                if (service.pendingFile != null && service.pendingFile.length() > 0){
                    // A failed or cancelled save still switches to the queued file, so the
                    // requested load is not held up.
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }else if ("com.nortaza.jw_music.AudioCacheSaver.broadcast.ERROR".equals(action)){
            String filename = intent.getStringExtra("com.nortaza.jw_music.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";

                if (service.pendingFile != null && service.pendingFile.length() > 0){
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
