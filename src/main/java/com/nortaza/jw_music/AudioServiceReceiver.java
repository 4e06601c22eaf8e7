/*
 * Updates the Audio77318 screen it was built with from the audio service's broadcasts. It acts
 * only while the service is playing that activity's own playlist, so broadcasts for any other
 * playlist are dropped. State changes switch the buttons, the blinking and the seek bar. Position
 * changes move the seek bar and the time, while text and error broadcasts replace the track title.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * A {@link BroadcastReceiver} that handles playback state changes.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
	
	final Audio77318 activity;
	
	public AudioServiceReceiver(Audio77318 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Checked before the action, so every broadcast type is ignored while another playlist is
		// playing.
		boolean isPlayingThisPlaylist = this.activity.isPlayingThisPlaylist();

		if (isPlayingThisPlaylist) {
			if ("com.nortaza.jw_music.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.nortaza.jw_music.extra.STATE");

				intent.getIntExtra("com.nortaza.jw_music.extra.PLAYER_TYPE", 0);

				// The state extra must hold a PlaybackState name, because valueOf throws for any
				// other text.
				switch (PlaybackState.valueOf(state)) {
					case Preparing:
						if (this.activity.audioService != null) {
							this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
						}

						// The player is getting the current track ready
						// to be played.
						this.activity.updatePlayPauseButtons(true);
						this.activity.stopBlinking();

						// Reset the time to 0:00 and the seek bar's
						// progress to 0, but don't change the maximum.
						if (this.activity.seekBar != null) {
							this.activity.seekBar.setProgress(0);
						}
						this.activity.setCurrentTime("0:00");
						break;
					case Stopped:
						// The player has no current track.
						this.activity.clearPlaybackUi();

						this.activity.updatePlayPauseButtons(false);
						this.activity.stopBlinking();

						// The title is cleared on stop unless it already shows the no_track text.
						if (this.activity.statusText != null
								&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
							this.activity.setTrackTitle("");
						}
						break;
					case Playing:
						this.activity.refreshPlayback();
						this.activity.updatePlayPauseButtons(true);
						this.activity.stopBlinking();
						break;
					case Paused:
						// Show the play button.
						this.activity.updatePlayPauseButtons(false);
						// Paused shows the play button and starts blinking the current time.
						this.activity.startBlinking();
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change so they can show the new state.
				BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.nortaza.jw_music.broadcast.POSITION_CHANGED".equals(action)) {
				SeekBar seekBar = this.activity.seekBar;
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.nortaza.jw_music.extra.SEEK_POSITION", 0);
					// Update the view's progress.
					seekBar.setProgress(position);
					// Update the view's current playing time.
					this.activity.setCurrentTime(TimeFormat.formatTime(position));
				}
			}

			else if ("com.nortaza.jw_music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String visibleText = intent.getStringExtra("com.nortaza.jw_music.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. Non-empty text is blanked while the player
				// is stopped, unless the title already shows no_track.
				if (visibleText != null && visibleText.length() != 0) {
					// Text specified.

					if (this.activity.audioService != null) {
						PlaybackState state = this.activity.audioService.getPlaybackState();
						if (state == PlaybackState.Stopped) {
							// The player is stopped.

							if (this.activity.statusText != null
									&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
								visibleText = "";
							}
						}
					}
				}
				else {
					// No text.
					visibleText = this.activity.getString(R.string.no_track);
				}

				this.activity.setTrackTitle(visibleText);
			}
			else if ("com.nortaza.jw_music.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.nortaza.jw_music.broadcast.ERROR".equals(action)) {
				String messageText = intent.getStringExtra("com.nortaza.jw_music.extra.ERROR_MESSAGE");
				if (messageText != null) {
					this.activity.setTrackTitle(messageText);
				}
			}
		}
	}
}
