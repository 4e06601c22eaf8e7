package com.nortaza.jw_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binding callback that hands the audio service to the activity and reconciles the two playlists
 * once connected.
 */
final class AudioServiceConnection22 implements ServiceConnection {
    final Audio77281 owner;

    AudioServiceConnection22(Audio77281 audio) {
        super();
        this.owner = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioService; any other type
        // throws ClassCastException here.
        this.owner.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.owner.audioServiceBound = true;
        this.owner.onAudioServiceBound();
        Audio77281 audio = this.owner;
        Audio77281.access$3900();
        if (this.owner.audioService.getState() == PlaybackState.Paused) {
            Audio77281.access$6400(this.owner);
        }

        if (this.owner.playlist != null && this.owner.audioService != null) {
            Playlist playlist = this.owner.audioService.getPlaylist();
            // A non-empty service playlist wins, and the activity and its adapter switch to it
            // only when the two differ.
            if (playlist != null && playlist.size() != 0) {
                if (this.owner.playlist.differsFrom(playlist)) {
                    this.owner.playlist = playlist;
                    this.owner.audioService.notifyPlaylistChanged();
                    AudioService service2 = this.owner.audioService;
                    Audio77281 audio2 = this.owner;
                    service2.setOwner(Audio77281.access$4600());
                    Audio77281 audio3 = this.owner;
                    Audio77281.access$4600();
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
                AudioService service3 = this.owner.audioService;
                Audio77281 audio4 = this.owner;
                service3.setOwner(Audio77281.access$4600());
            }

            Audio77281 audio5 = this.owner;
            Audio77281.access$4600();
            if (this.owner.resumeOnConnect) {
                Audio77281.access$7200(this.owner);
                Audio77281.access$7300(this.owner);
            }
        }

        Audio77281.access$6700(this.owner);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is reset; audioService still holds its last reference.
        this.owner.audioServiceBound = false;
    }
}
