/*
 * Removes the loading dialog and shows a long toast saying track info could not be fetched;
 * pendingTrackItem and currentTask are left as they were.
 */
package com.nortaza.jw_music;

import android.widget.Toast;

final class TrackInfoFailureTaskV2 implements Runnable {
    final Audio77255 activity;

    TrackInfoFailureTaskV2(final Audio77255 outer) {
        this.activity = outer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio77255.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
