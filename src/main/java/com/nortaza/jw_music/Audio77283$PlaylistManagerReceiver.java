/*
 * Applies the playlist manager service's results to the activity. A loaded or expanded playlist
 * replaces the activity's playlist, takes the saved shuffle and repeat modes, is matched to the
 * service's current track, and redraws the list and mode indicators. A failed load falls back to
 * expanding from the resource arrays, and an expand error hides the refresh spinner. The finished
 * playlist is read from the manager's static current-playlist slot, which the activity's
 * expandPlaylist and savePlaylist also set before starting the service.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the Service that's saving or expanding a playlist.
 * When a playlist is loaded or expanded, update the UI.
 */
public class Audio77283$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio77283 activity;

    public Audio77283$PlaylistManagerReceiver(Audio77283 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it asks whether the service was
            // playing the old list. A service holding no playlist counts as playing it.
            boolean playingCurrentPlaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Modes come from the saved preferences and override whatever the loaded file held.
            RepeatMode mode = activity.getRepeatMode();
            PlaylistMode shuffle = activity.getShuffleMode();
            Playlist loadedPlaylist = Audio77283_PlaylistManager.getCurrentPlaylist();
            // A null result leaves the current playlist and views unchanged.
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlaylistMode(shuffle);
                // Make the just-loaded playlist conform to the service's playlist.
                Audio77283.syncWithServicePlaylist(activity, activity.playlist);
                Audio77283.refreshListView(activity, activity.getListView());
                Audio77283.updateModeIndicators(activity);
                // Only the load path saves again here. The expand request already carries
                // SAVE_AFTER_EXPANDING, so the manager is asked to save as part of expanding.
                activity.savePlaylist();
                if (playingCurrentPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                Audio77283.updatePlayingNotification();
                activity.updateSeekBar();
                Audio77283.restoresSavedPosition();
                // Refresh the progress updater.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                    Audio77283.startTimeBlinking(activity);
                }
                Audio77283.restoresSavedPosition();
            }
        } else if ("com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved file could be used, so the playlist is rebuilt from the resource arrays.
            // Its result comes back as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else if ("com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playingCurrentPlaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode mode = activity.getRepeatMode();
            PlaylistMode shuffle = activity.getShuffleMode();
            Playlist expandedPlaylist = Audio77283_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlaylistMode(shuffle);
                // Copy state from the audio service to the playlist.
                Audio77283.syncWithServicePlaylist(activity, activity.playlist);
                Audio77283.refreshListView(activity, activity.getListView());
                Audio77283.updateModeIndicators(activity);
                if (playingCurrentPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                Audio77283.restoresSavedPosition();
            }
            // The spinner is hidden even when no expanded playlist is available, so a failed
            // expand does not leave it turning.
            activity.hideRefreshSpinner();
        } else if (!"com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.nortaza.jw_music.Audio77283.PlaylistManager.broadcast.ERROR".equals(action)) {
            String msg = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.STATUS");
            if (msg != null) {
                PlaylistStatus result = PlaylistStatus.valueOf(msg);
                switch (result) {
                    case ERROR_EXPANDING:
                        // Turn off the rotating refresh indicator
                        activity.hideRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
