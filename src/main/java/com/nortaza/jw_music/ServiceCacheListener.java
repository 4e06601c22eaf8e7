/*
 * Adapter that turns each CacheListener status change for an id into a broadcastStatusChange call
 * on the service given at construction.
 */
package com.nortaza.jw_music;

/**
 * Hands the state changes of AudioCacheService's map to the service's broadcasts.
 */
final class ServiceCacheListener implements CacheListener {

    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String id, CacheState state) {
        service.broadcastStatusChange(id, state);
    }
}
