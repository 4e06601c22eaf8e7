/*
 * Clears showingTrackInfo whichever button was clicked, so a click leaves the same state as a
 * cancel does in DismissFlagOnCancelV2.
 */
package com.nortaza.jw_music;

import android.content.DialogInterface;

final class DismissFlagOnClickV2 implements DialogInterface.OnClickListener {
    final Audio77255 activity;

    DismissFlagOnClickV2(final Audio77255 outer) {
        this.activity = outer;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.showingTrackInfo = false;
    }
}
