/*
 * Click listener for dialog 2's buttons. The which argument is ignored, so every button has the
 * same effect.
 */
package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when a dialog button closes it. Cancelling is handled by a separate
 * listener.
 */
final class Audio77318TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio77318 activity;

    Audio77318TrackInfoOkListener(final Audio77318 outer) {
        this.activity = outer;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.showingTrackInfo = false;
    }
}
