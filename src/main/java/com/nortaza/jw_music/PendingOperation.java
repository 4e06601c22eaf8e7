package com.nortaza.jw_music;

/**
 * The type of Audio77277's pendingOperation field, which the cache connection clears when the
 * cache service disconnects.
 */
final class PendingOperation {
}
