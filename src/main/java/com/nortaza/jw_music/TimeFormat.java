/*
 * Formats millisecond positions as minutes and seconds.
 */
package com.nortaza.jw_music;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, e.g. 75000 as "1:15".
 */
public final class TimeFormat {

    static String formatTime(int milliseconds) {
        // Negative input gives 0:00, and minutes never wrap into hours, so 3600000 gives 60:00.
        int seconds = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
