/*
 * Applies Audio77283's stored trackInfoScrollY to a ScrollView when run. The value is read at run
 * time, not when the runnable is built.
 */
package com.nortaza.jw_music;

import android.widget.ScrollView;

/**
 * Scrolls the view to the stored trackInfoScrollY, always with x at 0.
 */
final class TrackInfoScrollRunnable implements Runnable {
    final Audio77283 owner;
    final ScrollView view;

    TrackInfoScrollRunnable(Audio77283 audio, ScrollView scrollView) {
        super();
        this.owner = audio;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, this.owner.trackInfoScrollY);
    }
}
