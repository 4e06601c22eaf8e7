package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Resets infoDialogShown when the dialog is cancelled rather than clicked.
 */
final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio77281 owner;

    DialogCancelListener2(Audio77281 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.owner.infoDialogShown = false;
    }
}
