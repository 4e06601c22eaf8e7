/*
 * Cancel listener for the loading dialog. If a lookup task exists, it interrupts the task, drops
 * the task and its pending item, and removes the dialog so the next showDialog builds it fresh.
 */
package com.nortaza.jw_music;

import android.content.DialogInterface;

final class CancelTrackInfoOnCancelV2 implements DialogInterface.OnCancelListener {
    final Audio77255 activity;

    CancelTrackInfoOnCancelV2(final Audio77255 outer) {
        this.activity = outer;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.activity.currentTask != null) {
            this.activity.currentTask.cancel(true);
            this.activity.currentTask = null;
            this.activity.pendingTrackItem = null;
            this.activity.removeDialog(Audio77255.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
