/*
 * Bind callback for Audio77283 that follows the same steps as PlayerConnection. It stores the
 * service, sets serviceBound, updates the seek bar and starts the time blink for a paused service.
 * It then reconciles the playlists, plays the first track when a selection restore is pending, and
 * refreshes the mode indicators. It switches to the service's list only when differsFrom holds, so
 * an equal list with the same id leaves the two sides on separate instances.
 */
package com.nortaza.jw_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binding callback that hands the audio service to the activity and reconciles the two playlists
 * once connected.
 */
final class PlayerServiceConnection implements ServiceConnection {
    final Audio77283 owner;

    PlayerServiceConnection(Audio77283 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioService; any other type
        // throws ClassCastException here.
        this.owner.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.owner.serviceBound = true;
        this.owner.updateSeekBar();
        Audio77283.restoresSavedPosition();
        if (this.owner.audioService.getPlaybackState() == PlaybackState.Paused) {
            Audio77283.startTimeBlinking(this.owner);
        }

        if (this.owner.playlist != null && this.owner.audioService != null) {
            Playlist playlist = this.owner.audioService.getPlaylist();
            // A non-empty service playlist wins, and the activity and its adapter switch to it
            // only when the two differ.
            if (playlist != null && playlist.getTrackCount() != 0) {
                // Activity "A" [x, y] against service "A" [y, x] switches; "A" [x, y] against "A"
                // [x, y], or any service list with another id, keeps the activity's own instance.
                if (this.owner.playlist.differsFrom(playlist)) {
                    this.owner.playlist = playlist;
                    this.owner.audioService.notifyPlaylistChanged();
                    this.owner.audioService.setPlaylistPosition(Audio77283.restoresSavedPosition());
                    Audio77283.restoresSavedPosition();
                    PlaylistAdapter adapter = (PlaylistAdapter) this.owner.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            } else {
                // A missing or empty service playlist is seeded from the activity's, so connecting
                // never clears the activity's list.
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.notifyPlaylistChanged();
                this.owner.audioService.setPlaylistPosition(Audio77283.restoresSavedPosition());
            }

            Audio77283.restoresSavedPosition();
            // Checked only when an activity playlist exists; otherwise the flag stays set for a
            // later connect.
            if (this.owner.pendingSelectionRestore) {
                Audio77283.playFirstTrack(this.owner);
                Audio77283.clearPendingSelectionRestore(this.owner);
            }
        }

        Audio77283.updateModeIndicators(this.owner);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is reset; audioService still holds its last reference.
        this.owner.serviceBound = false;
    }
}
