/*
 * Turns user drags of the seek bar into seeks on the playback service and keeps the time label in
 * step; touch start and stop need no handling.
 */
package com.nortaza.jw_music;

import android.widget.SeekBar;

final class SeekBarChangeHandlerV2 implements SeekBar.OnSeekBarChangeListener {
    final Audio77255 activity;

    SeekBarChangeHandlerV2(final Audio77255 outer) {
        this.activity = outer;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code arrives with fromUser false, so progress updates never seek.
        if (fromUser && this.activity.audioService != null) {
            // The seek happens only while isPlayingPlaylist() holds, yet the label always follows
            // the thumb, so the shown time can differ from the real position.
            if (this.activity.isPlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTime(TimeFormat.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
