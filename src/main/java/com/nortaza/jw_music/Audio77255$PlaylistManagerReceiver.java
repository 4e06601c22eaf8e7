/*
 * Applies the results of the playlist manager service to the activity. A loaded or expanded
 * playlist is taken from the manager's static current playlist, given the user's stored repeat and
 * shuffle modes, synchronised into the playback service and shown in the list and mode icons; a
 * load also saves it back. A failed load starts an expansion, and a finished expansion or an
 * expansion error hides the refresh progress.
 */
package com.nortaza.jw_music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio77255$PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Activity whose playlist field this receiver replaces; set by the constructor.
     */
    final Audio77255 activity;

    public Audio77255$PlaylistManagerReceiver(Audio77255 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service takes the new playlist if it has none or already plays this one.
            boolean serviceTakesPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            // Modes come from shared preferences, so the user's settings override whatever the
            // loaded playlist carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode mode = activity.getPlaylistMode();

            // serviceTakesPlaylist was computed against the old playlist, so it has to be taken before
            // this assignment.
            Playlist newPlaylist = Audio77255_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);

                // syncServicePlaylist carries the service's current track and playback state over
                // when the service holds the same playlist.
                activity.syncServicePlaylist(activity.playlist);

                // restoreListState installs or updates the adapter with the new playlist and
                // scrolls back to the saved list position.
                activity.restoreListState(activity.getListView());

                activity.updateModeIcons();

                // A loaded playlist is written back through the manager's SAVE action, which also
                // republishes it as the manager's current playlist.
                activity.savePlaylist();

                if (serviceTakesPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                activity.refreshPlaybackUi();
                // A paused service playing this list restarts the blinking time display, which
                // refreshPlaybackUi does not start on its own.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getPlaybackState() == PlaybackState.Paused) {
                    activity.startBlinking();
                }
            }
        }
        else if ("com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist was usable, so the playlist is rebuilt from resources;
            // expandPlaylist also shows the refresh progress.
            activity.expandPlaylist();
        }
        else if ("com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The service takes the new playlist if it has none or already plays this one.
            boolean serviceTakesPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode mode = activity.getPlaylistMode();

            Playlist newPlaylist = Audio77255_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);

                activity.syncServicePlaylist(activity.playlist);

                activity.restoreListState(activity.getListView());

                activity.updateModeIcons();

                if (serviceTakesPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }

            // Hidden even when the manager returned no playlist, so the refresh spinner does not
            // stay up after an expansion ends.
            activity.hideRefreshProgress();
        }
        else if (!"com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.nortaza.jw_music.Audio77255.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws for an unknown status name; only ERROR_EXPANDING has an effect
                // here.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {

                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;

                default:
                    break;

                }
            }
        }
    }
}
