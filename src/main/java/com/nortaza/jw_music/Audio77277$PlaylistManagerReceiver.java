/*
 * Reacts to Audio77277_PlaylistManager broadcasts by swapping the manager's current playlist into
 * the activity. On LOADED and EXPANDED it takes the playlist from the manager's static slot,
 * reapplies the activity's stored repeat and shuffle modes, and syncs the list into the service.
 * It then rebuilds the list and icons and hands the list to the service if the service was on this
 * playlist beforehand. A failed load starts an expansion, and expansion completion or an expansion
 * error hides the refresh spinner.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77277$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio77277 activity;

	public Audio77277$PlaylistManagerReceiver(Audio77277 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Measured before activity.playlist is replaced, because afterwards the comparison
			// would use the new list. A service with no playlist counts as playing this one, so it
			// is given the new list.
			boolean playingPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Modes are read from preferences and applied to the incoming list, overriding
			// whatever modes it arrived with.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist loadedPlaylist = Audio77277_PlaylistManager.getCurrentPlaylist();
			if(loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				// syncServicePlaylist keeps the service on its current track when the new list
				// matches the one it plays.
				activity.syncServicePlaylist(activity.playlist);

				activity.refreshListAdapter(activity.getListView());
				activity.updateShuffleIcon(activity.getPlaylistMode());
				activity.updateRepeatIcon(activity.getRepeatMode());

				// Only this branch saves here; the expand request built by expandPlaylist already
				// carries SAVE_AFTER_EXPANDING.
				activity.savePlaylist();
				if(playingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}

				activity.refreshSeekBar();
				// A paused player on this list restarts the progress tracker, as the Paused state
				// broadcast does.
				if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getPlaybackState() == PlaybackState.Paused && activity.progressTracker != null) {
					activity.progressTracker.start();
				}
			}
		}
		else if("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist was available, so one is built again from the track resource
			// arrays.
			activity.expandPlaylist();
		}
		else if("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playingPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist expandedPlaylist = Audio77277_PlaylistManager.getCurrentPlaylist();
			if(expandedPlaylist != null) {
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);

				activity.refreshListAdapter(activity.getListView());
				activity.updateShuffleIcon(activity.getPlaylistMode());
				activity.updateRepeatIcon(activity.getRepeatMode());

				if(playingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
			}

			// Runs even when the manager holds no playlist, so the spinner is cleared after every
			// expansion report.
			activity.hideRefreshAction();
		}
		else if("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.STATUS");
			if(status != null) {
				// valueOf throws on an unknown status name; only ERROR_EXPANDING has a visible
				// effect.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch(playlistStatus) {
					case ERROR_EXPANDING:
						activity.hideRefreshAction();
						break;
					default:
						break;
				}
			}
		}
	}
}
