/*
 * Each onStatusChanged call passes its id and state straight to broadcastStatusChange on the
 * receiver's service, read at call time; the listener keeps no state of its own.
 */
package com.nortaza.jw_music;

/**
 * Hands the state changes of a map that AudioCacheLoader loaded to its service's broadcasts.
 */
final class LoadedCacheListener implements CacheListener {

    private final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String id, CacheState state) {
        receiver.service.broadcastStatusChange(id, state);
    }
}
