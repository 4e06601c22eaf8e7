package com.nortaza.jw_music;

/**
 * The type of Audio77318's listTask field, which the cache connection clears when the cache
 * service disconnects.
 */
final class Audio77318ListTask {
}
