/*
 * Applies the playlist manager's results to the Audio77318 screen it was built with. On a load or
 * an expansion it installs the manager's current playlist and reapplies the stored repeat and
 * shuffle modes. It then syncs the playlist into the audio service, refills the list and updates
 * the icons. A failed load falls back to expanding, and an expansion's result or an
 * ERROR_EXPANDING status hides the refresh spinner.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio77318 activity;
	
	public PlaylistManagerReceiver(Audio77318 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before the activity's playlist is replaced. The service counts as using
			// this playlist when it has none yet or holds the same playlist as the old one.
			boolean audioServiceIsListeningToThisPlaylist = false;
			if (this.activity.audioService != null) {
				if (this.activity.audioService.getPlaylist() == null
						|| this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
					audioServiceIsListeningToThisPlaylist = true;
				}
			}

			// The modes are read from the stored preferences, because the new playlist object does
			// not carry the user's current choices.
			RepeatMode savedRepeatMode = this.activity.getRepeatMode();
			PlaylistMode savedPlaylistMode = this.activity.getPlaylistMode();

			Playlist playlist = Audio77318_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(savedRepeatMode);
				this.activity.playlist.setPlaylistMode(savedPlaylistMode);

				this.activity.syncPlaylist(this.activity.playlist);

				final ListView list = this.activity.getListView();
				this.activity.refreshList(list);

				this.activity.refreshIcons();
				// A freshly loaded playlist is saved again straight away; an expanded one is not,
				// because the expand request already asked the manager to save.
				this.activity.requestSave();

				if (audioServiceIsListeningToThisPlaylist) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.notifyPlaylistChanged();
				}

				this.activity.refreshPlayback();

				// A paused session blinks the current time.
				if (this.activity.audioService != null
						&& this.activity.isPlayingThisPlaylist()) {
					// The audio service is playing this playlist.

					if (this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
						// State is paused.

						this.activity.startBlinking();
					}
				}
			}
		}
		else if ("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Nothing usable was stored, so the playlist is built again by expanding.
			this.activity.expandPlaylist();
		}
		else if ("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean audioServiceIsListeningToThisPlaylist = false;
			if (this.activity.audioService != null) {
				if (this.activity.audioService.getPlaylist() == null
						|| this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
					audioServiceIsListeningToThisPlaylist = true;
				}
			}

			RepeatMode savedRepeatMode = this.activity.getRepeatMode();
			PlaylistMode savedPlaylistMode = this.activity.getPlaylistMode();

			Playlist playlist = Audio77318_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(savedRepeatMode);
				this.activity.playlist.setPlaylistMode(savedPlaylistMode);

				this.activity.syncPlaylist(this.activity.playlist);

				final ListView list = this.activity.getListView();
				this.activity.refreshList(list);

				this.activity.refreshIcons();

				if (audioServiceIsListeningToThisPlaylist) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.notifyPlaylistChanged();
				}
			}
			this.activity.hideRefreshProgress();
		}
		else if ("com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusText = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				// The status extra must hold a PlaylistStatus name; only ERROR_EXPANDING has an
				// effect, and it hides the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);

				switch (status) {
					case ERROR_EXPANDING:
						this.activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
