/*
 * Runnable that scrolls a given ScrollView to the activity's trackInfoScrollY, which the lookup
 * listeners reset to 0 before showing dialog 2.
 */
package com.nortaza.jw_music;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll of the track info view.
 */
final class Audio77318ScrollRunnable implements Runnable {
    final Audio77318 activity;
    final ScrollView view;

    Audio77318ScrollRunnable(final Audio77318 outer, final ScrollView scrollView) {
        this.activity = outer;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        // The horizontal offset is always 0.
        this.view.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
