package com.nortaza.jw_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection that handles audio service binding
 */
final class AudioServiceConnection implements ServiceConnection
{
    final Audio77257 activity;

    AudioServiceConnection(Audio77257 activity)
    {
        this.activity = activity;
    }

    /**
     * Runs when the bind completes. The service reference and serviceBound are set first because
     * the UI refresh and the playlist steps below read them.
     */
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        // Get service reference
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        activity.serviceBound = true;

        // Update display with new service and initialize button states
        activity.refreshPlaybackUi();

        Audio77257.logState();
        if (activity.audioService.getState() == PlaybackState.Paused)
            activity.togglePlayPause();

        if (activity.playlist != null && activity.audioService != null)
        {
            Playlist servicePl = activity.audioService.getPlaylist();
            // An empty service playlist counts as absent, so ours replaces it.
            if (servicePl == null || servicePl.getTrackCount() == 0)
            {
                // Playlist not yet loaded in service, assign it
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setPlaybackOptions(Audio77257.getPlaybackOptions());
            }
            else // Playlist already in service, adopt it if it matches ours
            {
                // Only a matching playlist is adopted, so afterwards the activity and the service
                // hold one instance. On a mismatch neither side changes, and the service keeps its
                // own list.
                if (activity.playlist.matches(servicePl))
                {
                    activity.playlist = servicePl;
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setPlaybackOptions(Audio77257.getPlaybackOptions());
                    Audio77257.getPlaybackOptions();

                    // Update playlist UI
                    PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePl);
                }
            }

            Audio77257.getPlaybackOptions();
            // Cache sync runs after the playlist choice, so it sees the adopted instance.
            if (activity.needsPlaylistSync)
            {
                activity.syncPlaylistToCache();
                activity.updateCacheServicePlaylist();
            }
        }


        // Update options menu so menu items are enabled/disabled based on current state
        activity.updateOptionsMenu();
    }

    /**
     * Only the flag is cleared. audioService keeps its old reference, so callers must test
     * serviceBound rather than null.
     */
    public final void onServiceDisconnected(ComponentName name)
    {
        activity.serviceBound = false;
    }
}
