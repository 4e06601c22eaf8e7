/*
 * Clears showingTrackInfo on Audio77255 when its dialog is cancelled by the back key or an outside
 * touch.
 */
package com.nortaza.jw_music;

import android.content.DialogInterface;

final class DismissFlagOnCancelV2 implements DialogInterface.OnCancelListener {
    final Audio77255 activity;

    DismissFlagOnCancelV2(final Audio77255 outer) {
        this.activity = outer;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showingTrackInfo = false;
    }
}
