/*
 * Cancel listener for the DIALOG_GETTING_TRACK_INFO_ID dialog of Audio77283. On cancel it stops
 * the current task, clears the task and the track info item through the owner's static helpers,
 * and removes the dialog so that a later showDialog creates it anew.
 */
package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Does nothing unless a track info task exists; cancel(true) allows its thread to be interrupted.
 */
final class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio77283 owner;

    GettingTrackInfoCancelListener(Audio77283 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.owner.currentTask != null) {
            this.owner.currentTask.cancel(true);
            Audio77283.clearCurrentTask(this.owner);
            Audio77283.clearTrackInfoItem(this.owner);
            this.owner.removeDialog(Audio77283.DIALOG_GETTING_TRACK_INFO_ID);
        }
    }
}
