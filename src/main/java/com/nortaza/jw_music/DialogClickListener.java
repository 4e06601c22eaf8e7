package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Resets infoDialogShown on any button press, whatever the value of which.
 */
final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio77279 owner;

    DialogClickListener(Audio77279 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.infoDialogShown = false;
    }
}
