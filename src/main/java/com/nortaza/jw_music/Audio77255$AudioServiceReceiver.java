/*
 * Turns playback-service broadcasts into updates of the activity's controls. State changes switch
 * the play and pause buttons, the blinking time display and the seek bar; position updates move
 * the seek bar and time; text updates and errors set the track title. Every broadcast is ignored
 * unless the activity's playlist is the one the service holds, so a different list playing
 * elsewhere never drives this screen. It reads and writes the activity's package-level fields
 * directly.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio77255$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Set once by the constructor; the activity creates and registers this receiver in onStart and
     * unregisters it in onStop.
     */
    final Audio77255 activity;

    public Audio77255$AudioServiceReceiver(Audio77255 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Checked on each broadcast, because the activity's playlist and the service binding can
        // change between broadcasts.
        boolean isPlaylistLoaded = activity.isPlayingPlaylist();

        if (isPlaylistLoaded) {
            if ("com.nortaza.jw_music.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.nortaza.jw_music.extra.STATE");

                intent.getIntExtra("com.nortaza.jw_music.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is absent.
                PlaybackState audioState = PlaybackState.valueOf(stateText);

                switch (audioState) {

                case Preparing:
                {
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopBlinking();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    // A new track is starting, so the position display goes back to zero before
                    // any POSITION_CHANGED arrives.
                    activity.setCurrentTime("0:00");
                }
                break;

                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopBlinking();
                    // The title is cleared only when it is set and is not the "no track" text, so
                    // that placeholder survives a stop.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;

                case Playing:
                {
                    // refreshPlaybackUi re-reads duration and position from the service and posts
                    // the one-second seek bar updater while playing.
                    activity.refreshPlaybackUi();
                    activity.updatePlayPauseButtons(true);
                    activity.stopBlinking();
                }
                break;

                case Paused:
                {
                    activity.updatePlayPauseButtons(false);
                    // Pause keeps the play button showing and starts the blinking time display;
                    // the Preparing, Stopped and Playing cases stop it.
                    activity.startBlinking();
                }
                break;

                default:
                    break;

                }

                // Rows are redrawn after every state change so each one is rebuilt with the
                // service's new state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.nortaza.jw_music.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.nortaza.jw_music.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormat.formatTime(position));
                }
            }
            else if ("com.nortaza.jw_music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.nortaza.jw_music.extra.NOW_PLAYING_TEXT");
                // A non-empty text becomes an empty title when the service is stopped and the
                // current title is real text, as in the Stopped case; an empty or missing text
                // shows the "no track" string instead.
                if (statusText != null && statusText.length() != 0) {
                    if (activity.audioService != null && activity.audioService.getPlaybackState() == PlaybackState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                else {
                    statusText = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(statusText);
            }
            else if (!"com.nortaza.jw_music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.nortaza.jw_music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.nortaza.jw_music.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
