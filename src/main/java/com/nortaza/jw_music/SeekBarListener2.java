package com.nortaza.jw_music;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio77279 owner;

    SeekBarListener2(Audio77279 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user changes act; setProgress calls from the progress updater arrive with fromUser
        // false.
        if (fromUser && this.owner.audioService != null) {
            if (this.owner.canSeek()) {
                this.owner.audioService.seekTo(progress);
            }

            // The time text follows the thumb even when canSeek() refuses the seek.
            Audio77279.access$5600(this.owner, Audio77279.access$3000(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
