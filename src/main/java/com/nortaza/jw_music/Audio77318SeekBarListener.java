package com.nortaza.jw_music;

import android.widget.SeekBar;

/**
 * Only user drags move playback.
 */
final class Audio77318SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio77318 activity;

    Audio77318SeekBarListener(final Audio77318 outer) {
        this.activity = outer;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Progress set from code arrives with z false, so progress updates never seek.
        if (z && this.activity.audioService != null) {
            // The label follows the drag even when another playlist is playing. Seeking happens
            // only for the current playlist.
            if (this.activity.isPlayingThisPlaylist()) {
                this.activity.audioService.seekTo(i);
            }
            this.activity.setCurrentTime(TimeFormat.formatTime(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
