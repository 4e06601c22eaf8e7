/*
 * Turns the user's drags on an Audio77283 seek bar into seeks on the audio service. Progress uses
 * the units of getCurrentPosition, which the update runnable feeds back through setProgress.
 */
package com.nortaza.jw_music;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio77283 owner;

    SeekBarChangeListener(Audio77283 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes act; setProgress calls from the progress updater arrive with fromUser
        // false.
        if (fromUser && this.owner.audioService != null) {
            if (this.owner.isPlayingPlaylist()) {
                this.owner.audioService.seekTo(progress);
            }

            // The time text follows the thumb even when isPlayingPlaylist() refuses the seek.
            Audio77283.setCurrentTime(this.owner, Audio77283.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
