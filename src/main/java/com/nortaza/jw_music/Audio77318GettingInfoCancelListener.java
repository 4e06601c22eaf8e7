/*
 * Cancel listener for dialog 3, the wait shown while a track info lookup runs.
 */
package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Cancelling the dialog stops the running lookup and clears its state.
 */
final class Audio77318GettingInfoCancelListener implements DialogInterface.OnCancelListener {
    final  Audio77318 activity;

    Audio77318GettingInfoCancelListener(final Audio77318 outer) {
        this.activity = outer;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // With no lookup task, nothing is reset and dialog 3 is left as is.
        if (this.activity.backgroundTask != null) {
            // The field is nulled after cancelling, so the same task is never cancelled twice.
            this.activity.backgroundTask.cancel(true);
            this.activity.backgroundTask = null;
            this.activity.trackInfoItem = null;
            // removeDialog drops the dialog that showDialog built, so the next showDialog(3)
            // builds a fresh one.
            this.activity.removeDialog(Audio77318.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
