package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Resets infoDialogShown on any button press, whatever the value of which.
 */
final class DialogClickListener2 implements DialogInterface.OnClickListener {
    final Audio77281 owner;

    DialogClickListener2(Audio77281 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.infoDialogShown = false;
    }
}
