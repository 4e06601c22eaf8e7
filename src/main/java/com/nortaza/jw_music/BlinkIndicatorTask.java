/*
 * Runnable that Audio77255 must post over and over to get a blink, since run never reschedules
 * itself; when currentTimeView is null a run changes nothing.
 */
package com.nortaza.jw_music;

import android.view.View;

/**
 * Blinks the current time label: each run flips visibility, and showTimeOnNextBlink holds the phase.
 */
final class BlinkIndicatorTask implements Runnable {
    final  Audio77255 activity;

    BlinkIndicatorTask(final Audio77255 outer) {
        this.activity = outer;
    }

    @Override
    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.showTimeOnNextBlink) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The phase flips only inside the null check, so runs with no view leave the next
            // blink state as it was.
            this.activity.showTimeOnNextBlink = !this.activity.showTimeOnNextBlink;
        }
    }
}
