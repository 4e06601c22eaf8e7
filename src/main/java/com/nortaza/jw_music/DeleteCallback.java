/*
 * Holds the service, entry id and file path of one deletion and turns its boolean outcome into
 * calls on that service.
 */
package com.nortaza.jw_music;

/**
 * Reports a FileDeleteTask of a cached file to AudioCacheService. A deleted file leaves its entry
 * incomplete and READY, as a file found missing does.
 */
final class DeleteCallback {

    private final AudioCacheService service;
    private final String id;
    private final String filePath;

    DeleteCallback(AudioCacheService service, String id, String filePath) {
        this.service = service;
        this.id = id;
        this.filePath = filePath;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            // The complete flag is cleared before the state becomes READY, and the deleted
            // broadcast goes out last.
            service.setComplete(id, false);
            service.setStatus(id, CacheState.READY);
            service.broadcastDeleted(id, filePath);
        }
        else {
            service.broadcastErrorMessage(id, "Cannot delete " + filePath);
        }
    }
}
