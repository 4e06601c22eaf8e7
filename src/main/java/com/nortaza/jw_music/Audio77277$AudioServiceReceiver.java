/*
 * Applies AudioService broadcasts to the Audio77277 activity's player controls by reaching
 * directly into its package-visible fields and helpers. Every broadcast is dropped unless the
 * activity's playlist is the one the service is playing. STATE_CHANGED switches on the
 * PlaybackState named in the intent to reset or refresh the seek bar, time label, title and
 * play/pause buttons, then redraws the list. POSITION_CHANGED moves the seek bar and time label.
 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title text.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio77277$AudioServiceReceiver extends BroadcastReceiver {
	final Audio77277 activity;

	public Audio77277$AudioServiceReceiver(Audio77277 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts about another playlist, or ones that arrive before both the service and a
		// playlist exist, leave the screen untouched.
		if(!activity.isPlayingPlaylist()) {
			return;
		}

		if("com.nortaza.jw_music.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent.getStringExtra("com.nortaza.jw_music.extra.STATE");
			intent.getIntExtra("com.nortaza.jw_music.extra.PLAYER_TYPE", 0);

			// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
			// when the STATE extra is missing, so the sender must put a valid constant name in it.
			PlaybackState state = PlaybackState.valueOf(stateName);
			switch(state) {
				// A new track is starting: show its title and the pause button, and zero the seek
				// bar and time.
				case Preparing:
					if(activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					activity.updatePlayPauseVisibility(true);
					// Playing, Preparing and Stopped all stop the tracker and force the time view
					// visible; within this receiver only Paused starts it.
					if(activity.progressTracker != null && activity.currentTimeView != null) {
						activity.progressTracker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					if(activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

                    activity.setCurrentTime("0:00");
					break;

				case Stopped:
					// Unlike the other branches, Stopped looks up a missing seek bar so that the
					// reset to zero is not skipped.
					if(activity.seekBar == null) {
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					}

					if(activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

                    activity.setCurrentTime("0:00");
					activity.updatePlayPauseVisibility(false);
					if(activity.progressTracker != null && activity.currentTimeView != null) {
						activity.progressTracker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					// The title is blanked only when it shows something other than the no_track
					// text, so a no-track message stays visible after stopping.
					if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}

					break;
				case Playing:
					// refreshSeekBar rereads duration and position from the service and schedules
					// the next seek update while playing.
					activity.refreshSeekBar();
					activity.updatePlayPauseVisibility(true);
					if(activity.progressTracker != null && activity.currentTimeView != null) {
						activity.progressTracker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					activity.updatePlayPauseVisibility(false);
					if(activity.progressTracker != null) {
						activity.progressTracker.start();
					}

					break;
				default:
					break;
			}

			// List rows are redrawn after every state change, including the default case.
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else if("com.nortaza.jw_music.broadcast.POSITION_CHANGED".equals(action)) {
			if(activity.seekBar != null) {
				// A missing position extra reads as 0, which shows the start of the track.
				int position = intent.getIntExtra("com.nortaza.jw_music.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(position);
				activity.setCurrentTime(TimeFormat.formatTime(position));
			}
		}
		else if("com.nortaza.jw_music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String nowPlaying = intent.getStringExtra("com.nortaza.jw_music.extra.NOW_PLAYING_TEXT");
			// Empty or missing text falls back to the no_track string. Otherwise, if the service
			// is stopped and the title currently shows real text, the title is cleared instead,
			// matching the Stopped branch.
			if(nowPlaying == null || nowPlaying.length() == 0) {
				nowPlaying = activity.getString(R.string.no_track);
			}
			else if(activity.audioService != null) {
				PlaybackState state = activity.audioService.getPlaybackState();
				if(state == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					nowPlaying = "";
				}
			}
			activity.setTrackTitle(nowPlaying);
		}
		else if("com.nortaza.jw_music.broadcast.ERROR".equals(action)) {
			String msg = intent.getStringExtra("com.nortaza.jw_music.extra.ERROR_MESSAGE");
			// A missing message leaves the current title in place.
			if(msg != null) {
				activity.setTrackTitle(msg);
			}
		}
	}
}
