/*
 * Connects Audio77318 to the audio service and reconciles their playlists when the bind completes.
 * On connect it stores the service and refreshes the playback controls, starting the time blink if
 * the player is paused. It then either gives the service the activity's playlist or adopts the
 * service's matching one, runs any pending first-track request and redraws the shuffle and repeat
 * icons. All of this works through the activity's fields audioService, bound, playlist and
 * playFirstTrackRequested.
 */
package com.nortaza.jw_music;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
* ServiceConnection that handles audio service binding
*/
final class Audio77318ServiceConnection implements ServiceConnection
{
	final Audio77318 activity;

	Audio77318ServiceConnection(Audio77318 activity)
	{
	    this.activity = activity;
	}

	/**
	 * Runs when the bind completes. The service reference and bound are set first because
	 * the UI refresh and the playlist steps read them.
	 */
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
	    // Get service reference
	    activity.audioService = (AudioService)((ServiceBinder)service).getService();
	    activity.bound = true;

	    // Update display with new service and initialize button states
	    activity.refreshPlayback();

	    Audio77318.restoresSavedPosition();
	    // Only the Paused state starts blinking, so in any other state the label stays steady.
	    if (activity.audioService.getPlaybackState() == PlaybackState.Paused)
	        activity.startBlinking();

	    // With no activity playlist, the whole playlist step is skipped, including the pending
	    // first-track start, and playFirstTrackRequested stays set.
	    if (activity.playlist != null && activity.audioService != null)
	    {
	        Playlist servicePl = activity.audioService.getPlaylist();
	        // An empty service playlist counts as absent, so ours replaces it.
	        if (servicePl == null || servicePl.getTrackCount() == 0)
	        {
	            // Playlist not yet loaded in service, assign it
	            activity.audioService.setPlaylist(activity.playlist);
	            // In both branches notifyPlaylistChanged comes before setPlaylistPosition.
	            activity.audioService.notifyPlaylistChanged();
	            activity.audioService.setPlaylistPosition(Audio77318.restoresSavedPosition());
	        }
	        else // Playlist already in service, adopt it if it matches ours
	        {
	            // Only a matching playlist is adopted, leaving one shared instance. On a mismatch
	            // both sides keep their own lists.
	            if (activity.playlist.isSamePlaylist(servicePl))
	            {
	                // From here on the activity and the service hold one Playlist object, so a
	                // change made through either is seen by both.
	                activity.playlist = servicePl;
	                activity.audioService.notifyPlaylistChanged();
	                activity.audioService.setPlaylistPosition(Audio77318.restoresSavedPosition());
	                Audio77318.restoresSavedPosition();

	                // Update playlist UI
	                PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
	                // The adapter may not exist yet, in which case only the field changes.
	                if (adapter != null)
	                    adapter.setPlaylist(servicePl);
	            }
	        }

	        Audio77318.restoresSavedPosition();
	        // The pending start runs after the playlist choice, so it plays the adopted instance.
	        if (activity.playFirstTrackRequested)
	        {
	            // This plays track 0 of whichever playlist the activity now holds. The flag is
	            // cleared only after the call.
	            activity.playTrack(0);
	            activity.playFirstTrackRequested = false;
	        }
	    }

	    // Update the shuffle and repeat icons to the current modes
	    activity.refreshIcons();
	}

	/**
	 * Only the flag is cleared. audioService keeps its old reference, so callers must test
	 * bound rather than null.
	 */
	public final void onServiceDisconnected(ComponentName name)
	{
	    activity.bound = false;
	}
}
