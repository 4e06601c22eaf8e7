package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Does nothing unless a track info task exists; cancel(true) allows its thread to be interrupted.
 */
final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {
    final Audio77279 owner;

    CancelTrackInfoListener(Audio77279 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.owner.trackInfoTask != null) {
            this.owner.trackInfoTask.cancel(true);
            Audio77279 audio = this.owner;
            Audio77279.access$5100(audio);
            Audio77279 audio2 = this.owner;
            Audio77279.access$4400(audio2);
            this.owner.removeDialog(3);
        }
    }
}
