/*
 * Bind callback for Audio77277. On connect it stores the AudioService, sets serviceConnected,
 * refreshes the seek bar and starts the progress tracker for a paused service. It then settles
 * which Playlist instance both sides hold, runs a pending sync and redraws the shuffle and repeat
 * icons. Unlike PlayerServiceConnection, it adopts any service playlist with the same id, even one
 * whose tracks are identical.
 */
package com.nortaza.jw_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection that handles audio service binding
 */
final class PlayerConnection implements ServiceConnection
{
    final Audio77277 activity;

    PlayerConnection(Audio77277 activity)
    {
        this.activity = activity;
    }

    /**
     * Runs when the bind completes. The service reference and serviceConnected are set first
     * because the UI refresh and the playlist steps below read them.
     */
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // Get service reference
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        activity.serviceConnected = true;

        // Update display with new service and initialize button states
        activity.refreshSeekBar();

        Audio77277.restoresSavedPosition();
        if (activity.audioService.getPlaybackState() == PlaybackState.Paused)
            activity.progressTracker.start();

        // With no activity playlist, the service's list is left untouched and no pending sync
        // runs.
        if (activity.playlist != null && activity.audioService != null)
        {
            Playlist servicePl = activity.audioService.getPlaylist();
            // An empty service playlist counts as absent, so ours replaces it.
            if (servicePl == null || servicePl.getTrackCount() == 0)
            {
                // Playlist not yet loaded in service, assign it
                activity.audioService.setPlaylist(activity.playlist);
                // From here the service holds the activity's own instance, so changes made through
                // either side reach both.
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setPlaylistPosition(Audio77277.restoresSavedPosition());
            }
            else // Playlist already in service, adopt it if it matches ours
            {
                // Only a matching playlist is adopted, so afterwards the activity and the service
                // hold one instance. On a mismatch neither side changes, and the service keeps its
                // own list.
                if (activity.playlist.isSamePlaylist(servicePl))
                {
                    // The same id is enough: for an activity list "A" with tracks [x, y] and a
                    // service list "A" with [y, x], the activity takes the service's order and
                    // current track.
                    activity.playlist = servicePl;
                    activity.audioService.notifyPlaylistChanged();
                    activity.audioService.setPlaylistPosition(Audio77277.restoresSavedPosition());
                    Audio77277.restoresSavedPosition();

                    // Update playlist UI
                    PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                    // With no adapter set yet, only the playlist field is switched.
                    if (adapter != null)
                        adapter.setPlaylist(servicePl);
                }
            }

            Audio77277.restoresSavedPosition();
            // A pending sync starts track 0 after the playlist choice, so it plays the adopted instance.
            if (activity.needsPlaylistSync)
            {
                // Plays track 0 of whichever instance won; the flag is cleared only after
                // playTrack returns.
                activity.playTrack(0);
                activity.needsPlaylistSync = false;
            }
        }


        // Update the shuffle and repeat indicators to the current modes
        activity.updateShuffleIcon(activity.getPlaylistMode());
        // Refreshed last, after any switch of instance, and whether or not a playlist exists.
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    /**
     * Only the flag is cleared. audioService keeps its old reference, so callers must test
     * serviceConnected rather than null.
     */
    public final void onServiceDisconnected(ComponentName name)
    {
        activity.serviceConnected = false;
    }
}
