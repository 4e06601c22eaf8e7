package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Resets infoDialogShown when the dialog is cancelled rather than clicked.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio77279 owner;

    DialogCancelListener(Audio77279 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.owner.infoDialogShown = false;
    }
}
