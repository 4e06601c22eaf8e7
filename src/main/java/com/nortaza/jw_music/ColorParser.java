package com.nortaza.jw_music;

import android.graphics.Color;

public final class ColorParser {

    /**
     * "#rrggbb" or "#aarrggbb"; throws IllegalArgumentException for anything else.
     */
    static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
