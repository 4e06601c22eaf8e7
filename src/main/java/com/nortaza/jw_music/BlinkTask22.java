package com.nortaza.jw_music;

import android.view.View;

final class BlinkTask22 implements Runnable {
    final Audio77281 owner;

    BlinkTask22(Audio77281 audio) {
        super();
        this.owner = audio;
    }

    // Toggles the view's visibility on each run.
    @Override
    public final void run() {
        // flag ends as the negation of blinkVisible, so successive runs alternate; nothing happens
        // while blinkView is null.
        boolean flag = false;
        if (this.owner.blinkView != null) {
            if (this.owner.blinkVisible) {
                this.owner.blinkView.setVisibility(View.VISIBLE);
            } else {
                this.owner.blinkView.setVisibility(View.INVISIBLE);
            }

            Audio77281 audio = this.owner;
            if (!this.owner.blinkVisible) {
                flag = true;
            }

            audio.blinkVisible = flag;
        }
    }
}
