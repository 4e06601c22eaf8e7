package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Resets showingTrackInfo on any button press, whatever the value of which.
 */
final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio77283 owner;

    DialogClickListener(Audio77283 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.owner.showingTrackInfo = false;
    }
}
