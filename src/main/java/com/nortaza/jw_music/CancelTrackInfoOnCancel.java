package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Cancelling the dialog stops the running lookup and clears its state.
 */
final class CancelTrackInfoOnCancel implements DialogInterface.OnCancelListener {
    final  Audio77246 activity;

    CancelTrackInfoOnCancel(final Audio77246 outer) {
        this.activity = outer;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no lookup task, nothing is reset and dialog 3 is left as is.
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            Audio77246.clearTrackInfoStatus(this.activity);
            Audio77246.resetTrackInfo(this.activity);
            this.activity.removeDialog(3);
        }
    }
}
