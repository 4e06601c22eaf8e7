/*
 * Updates the playlist screen from the audio service's broadcasts. A state change sets the
 * play/pause buttons, seek bar, time and title, and a position change moves the seek bar and time
 * label. A text change sets the title, and an error shows its message as the title. Every
 * broadcast is ignored unless the activity's playlist counts as the one the service is playing.
 * The receiver reads and writes only the activity it was built with, through that activity's
 * package-visible fields and static helpers.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives broadcasts from the audio service. These are fired when the playlist
 * starts or stops, or when the current track position changes.
 */
public class Audio77283$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views this receiver updates. The activity registers the receiver in onStart
     * and unregisters it in onStop, so broadcasts only arrive between those two calls.
     */
    final Audio77283 activity;

    public Audio77283$AudioServiceReceiver(Audio77283 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean ours = activity.isPlayingPlaylist();
        if (ours) {
            // If the service is playing the activity's playlist, update the UI, etc.
            if ("com.nortaza.jw_music.broadcast.STATE_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("com.nortaza.jw_music.extra.STATE");
                intent.getIntExtra("com.nortaza.jw_music.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or does not name a PlaybackState
                // constant.
                PlaybackState newState = PlaybackState.valueOf(statusName);
                switch (newState) {
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button, a steady time label, a zeroed bar and
                        // 0:00. The service's now-playing text is shown only when the service is
                        // bound.
                        Audio77283.setPlayPauseButtons(activity, true);
                        Audio77283.showTimeCurrent(activity);
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        Audio77283.setCurrentTime(activity, "0:00");
                        break;
                    case Stopped:
                        Audio77283.resetSeekBar(activity);
                        Audio77283.setPlayPauseButtons(activity, false);
                        Audio77283.showTimeCurrent(activity);
                        // Don't clobber the 'No track' message.
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar also posts the one-second progress updater while the
                        // service reports it is playing.
                        Audio77283.updatePlayingNotification();
                        activity.updateSeekBar();
                        Audio77283.setPlayPauseButtons(activity, true);
                        Audio77283.showTimeCurrent(activity);
                        break;
                    case Paused:
                        Audio77283.setPlayPauseButtons(activity, false);
                        // Paused keeps the shown position but starts the time blinking through the
                        // progress tracker. Preparing, Stopped and Playing stop it again through
                        // showTimeCurrent.
                        Audio77283.startTimeBlinking(activity);
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change, including states that reach the
                // default branch.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.nortaza.jw_music.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position is in milliseconds, the same scale as the seek bar's max set by
                    // updateSeekBar. For example, 90000 puts the thumb 90 seconds into the track.
                    int currentPos = intent.getIntExtra("com.nortaza.jw_music.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(currentPos);
                    Audio77283.setCurrentTime(activity, Audio77283.formatTime(currentPos));
                } else {
                    Audio77283.restoresSavedPosition();
                }
            } else if ("com.nortaza.jw_music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio77283.updateNowPlayingNotification();
                String title = intent.getStringExtra("com.nortaza.jw_music.extra.NOW_PLAYING_TEXT");
                // A null or empty title becomes the no_track message, which the Stopped branch and
                // the else-branch below then avoid overwriting.
                if (title == null || title.length() == 0) {
                    title = activity.getString(R.string.no_track);
                } else if (activity.audioService != null
                        && activity.audioService.getPlaybackState() == PlaybackState.Stopped
                        && activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    // Don't clobber the 'No track' message while stopped.
                    title = "";
                }
                activity.setTrackTitle(title);
            } else if (!"com.nortaza.jw_music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.nortaza.jw_music.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.nortaza.jw_music.extra.ERROR_MESSAGE");
                if (msg != null) {
                    activity.setTrackTitle(msg);
                }
            }
        }
    }

}
