package com.nortaza.jw_music;

/**
 * The analytics switch. The app has no analytics service, so it is never enabled and the About
 * dialog's analytics notice stays hidden.
 */
public final class Analytics {

    static boolean isEnabled() {
        return false;
    }
}
