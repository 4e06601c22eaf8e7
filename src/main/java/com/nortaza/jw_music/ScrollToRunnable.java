package com.nortaza.jw_music;

import android.widget.ScrollView;

/**
 * Scrolls the view to the stored infoScrollY, always with x at 0.
 */
final class ScrollToRunnable implements Runnable {
    final Audio77279 owner;
    final ScrollView view;

    ScrollToRunnable(Audio77279 audio, ScrollView scrollView) {
        super();
        this.owner = audio;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, this.owner.infoScrollY);
    }
}
