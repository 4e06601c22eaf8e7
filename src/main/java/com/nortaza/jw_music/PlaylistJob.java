package com.nortaza.jw_music;

/**
 * The type of Audio77283's playlistJob field, which the cache connection clears when the cache
 * service disconnects.
 */
final class PlaylistJob {
}
