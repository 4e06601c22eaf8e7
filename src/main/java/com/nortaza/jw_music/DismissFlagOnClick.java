package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when a dialog button closes it. Cancelling is handled by a separate
 * listener.
 */
final class DismissFlagOnClick implements DialogInterface.OnClickListener {
    final Audio77246 activity;

    DismissFlagOnClick(final Audio77246 outer) {
        this.activity = outer;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.showingTrackInfo = false;
    }
}
