/*
 * Reports a failed track-info lookup on the owning Audio77283: removes its
 * DIALOG_GETTING_TRACK_INFO_ID dialog, then shows a long toast with the error message.
 */
package com.nortaza.jw_music;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio77283 owner;

    TrackInfoErrorRunnable(Audio77283 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio77283.DIALOG_GETTING_TRACK_INFO_ID);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
