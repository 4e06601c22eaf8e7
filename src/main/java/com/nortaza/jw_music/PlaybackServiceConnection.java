/*
 * Connects Audio77255 to the playback service. It stores the service, refreshes the playback UI
 * and starts blinking if playback is paused. It then matches the playlists: a missing or empty
 * service playlist is replaced by the activity's, while a differing one is taken over by the
 * activity and its adapter. A pending list restore then plays track 0, and the mode icons are
 * updated last.
 */
package com.nortaza.jw_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Audio77255 activity;

    PlaybackServiceConnection(final Audio77255 outer) {
        this.activity = outer;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        PlaylistAdapter playlistAdapter;
        this.activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceConnected = true;
        this.activity.refreshPlaybackUi();
        Audio77255.restoresSavedPosition();
        if (this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
            this.activity.startBlinking();
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist playlist = this.activity.audioService.getPlaylist();
            // The service playlist counts as empty when it is null or has zero tracks; the
            // activity's list is pushed to it and the service is told it changed.
            if (playlist == null || playlist.getTrackCount() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.notifyPlaylistChanged();
                this.activity.audioService.setPlaylistPosition(Audio77255.restoresSavedPosition());
            } else if (this.activity.playlist.differsFrom(playlist)) {
                // Here the service's playlist wins. The activity adopts it, and the adapter, if
                // one is set, is pointed at it so the rows match what the service plays.
                this.activity.playlist = playlist;
                this.activity.audioService.notifyPlaylistChanged();
                this.activity.audioService.setPlaylistPosition(Audio77255.restoresSavedPosition());
                Audio77255.restoresSavedPosition();
                playlistAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            Audio77255.restoresSavedPosition();
            // The flag is cleared right after playTrack(0), so one restore request starts playback
            // once.
            if (this.activity.pendingListRestore) {
                this.activity.playTrack(0);
                this.activity.pendingListRestore = false;
            }
        }
        this.activity.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.serviceConnected = false;
    }
}
