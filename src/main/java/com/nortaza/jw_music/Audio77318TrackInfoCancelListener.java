/*
 * Cancel listener for dialog 2. Together with Audio77318TrackInfoOkListener it leaves
 * showingTrackInfo false however the dialog closes.
 */
package com.nortaza.jw_music;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog is cancelled rather than closed by a button.
 */
final class Audio77318TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio77318 activity;

    Audio77318TrackInfoCancelListener(final Audio77318 outer) {
        this.activity = outer;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
