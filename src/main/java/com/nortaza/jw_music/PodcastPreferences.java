/*
 * Returns a fixed player type; the context argument is never read.
 */
package com.nortaza.jw_music;

import android.content.Context;

public final class PodcastPreferences {

    /**
     * Every track goes through the streaming player.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
