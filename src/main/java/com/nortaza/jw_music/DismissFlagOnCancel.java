package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog is cancelled rather than closed by a button.
 */
final class DismissFlagOnCancel implements DialogInterface.OnCancelListener {
    final Audio77246 activity;

    DismissFlagOnCancel(final Audio77246 outer) {
        this.activity = outer;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
