/*
 * Blink step for an Audio77283 screen's current-time label, sharing the showTimeOnNextBlink flag
 * with its owner.
 */
package com.nortaza.jw_music;

import android.view.View;

final class ProgressListener implements Runnable {
    final Audio77283 owner;

    ProgressListener(Audio77283 audio) {
        super();
        this.owner = audio;
    }

    // Toggles the view's visibility on each run.
    @Override
    public final void run() {
        // flag ends as the negation of showTimeOnNextBlink, so successive runs alternate; nothing
        // happens while timeCurrentView is null.
        boolean flag = false;
        if (this.owner.timeCurrentView != null) {
            if (this.owner.showTimeOnNextBlink) {
                this.owner.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.owner.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            if (!this.owner.showTimeOnNextBlink) {
                flag = true;
            }

            // The flag lives on the owner, so other code that sets showTimeOnNextBlink decides
            // whether the next run shows or hides the label.
            this.owner.showTimeOnNextBlink = flag;
        }
    }
}
