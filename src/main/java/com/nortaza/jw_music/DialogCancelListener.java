package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Resets showingTrackInfo when the dialog is cancelled rather than clicked.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio77283 owner;

    DialogCancelListener(Audio77283 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.owner.showingTrackInfo = false;
    }
}
