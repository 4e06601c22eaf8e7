/*
 * Refreshes an Audio77283 screen's seek bar and time label from the audio service's position. It
 * schedules the next refresh only while playing, so the runnable has to be posted again when
 * playback resumes.
 */
package com.nortaza.jw_music;

final class SeekBarUpdateRunnable implements Runnable {
    final Audio77283 owner;

    SeekBarUpdateRunnable(Audio77283 audio) {
        super();
        this.owner = audio;
    }

    // Updates the seek bar and time text, rescheduling itself every second while playing.
    @Override
    public final void run() {
        // With no service bound, nothing is updated and nothing is rescheduled.
        if (this.owner.audioService != null) {
            if (this.owner.seekBar != null) {
                int currentPosition = this.owner.audioService.getCurrentPosition();
                // A position of -1 shows the fixed text "0:00" instead of a formatted time, though
                // the bar still receives -1.
                if (currentPosition != -1) {
                    this.owner.seekBar.setProgress(currentPosition);
                    Audio77283.setCurrentTime(this.owner, Audio77283.formatTime(currentPosition));
                } else {
                    this.owner.seekBar.setProgress(currentPosition);
                    Audio77283.setCurrentTime(this.owner, "0:00");
                }

                // Rescheduling stops with playback, so the bar stays frozen until this runnable is
                // posted again.
                if (this.owner.audioService.isPlaying()) {
                    // Posts the owner's progressRunnable field rather than this object, so the
                    // chain goes on with whatever that field holds.
                    this.owner.seekBar.postDelayed(this.owner.progressRunnable, 1000L);
                }
            } else {
                // Without a seek bar the refresh chain ends here; nothing is posted again.
                Audio77283.restoresSavedPosition();
            }
        }
    }
}
