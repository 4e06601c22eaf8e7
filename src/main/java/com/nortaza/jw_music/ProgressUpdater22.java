package com.nortaza.jw_music;

final class ProgressUpdater22 implements Runnable {
    final Audio77281 owner;

    ProgressUpdater22(Audio77281 audio) {
        super();
        this.owner = audio;
    }

    // Updates the seek bar and time text, rescheduling itself every second while playing.
    @Override
    public final void run() {
        if (this.owner.audioService != null) {
            if (this.owner.seekBar != null) {
                int currentPosition = this.owner.audioService.getCurrentPosition();
                // A position of -1 shows the fixed text "0:00" instead of a formatted time, though
                // the bar still receives -1.
                if (currentPosition != -1) {
                    this.owner.seekBar.setProgress(currentPosition);
                    Audio77281.access$5600(this.owner, Audio77281.access$3000(currentPosition));
                } else {
                    this.owner.seekBar.setProgress(currentPosition);
                    Audio77281.access$5600(this.owner, "0:00");
                }

                // Rescheduling stops with playback, so the bar stays frozen until this runnable is
                // posted again.
                if (this.owner.audioService.isPlaying()) {
                    this.owner.seekBar.postDelayed(this.owner.progressUpdater, 1000L);
                }
            } else {
                Audio77281 audio = this.owner;
                Audio77281.access$3900();
            }
        }
    }
}
