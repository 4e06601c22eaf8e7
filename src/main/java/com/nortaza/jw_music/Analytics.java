/*
 * A single static switch that callers check before any analytics step. It is constant, so those
 * steps never run.
 */
package com.nortaza.jw_music;

/**
 * Stand-in for the analytics service (not rebuilt: an analytics service is outside this app). It
 * is never enabled, so the About dialog's analytics notice stays hidden.
 */
public final class Analytics {

    static boolean isEnabled() {
        return false;
    }
}
