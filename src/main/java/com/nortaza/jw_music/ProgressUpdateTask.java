/*
 * Moves the seek bar and time label to the service's current position. While the service is
 * playing it posts seekBarUpdater again after 1000 ms; once playback pauses or stops nothing is
 * posted, so updates halt until something posts it again.
 */
package com.nortaza.jw_music;

final class ProgressUpdateTask implements Runnable {

    final Audio77255 activity;

    ProgressUpdateTask(final Audio77255 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int position = this.activity.audioService.getCurrentPosition();
                // A position of -1 still goes to setProgress, but the label shows "0:00" instead
                // of a formatted time.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormat.formatTime(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.seekBarUpdater, 1000);
                    return;
                }
                return;
            }
            Audio77255.restoresSavedPosition();
        }
    }
}
