/*
 * Raw-typed AsyncTask over an activity's playlist, audio service and cache service. doInBackground
 * walks every track, clears stale complete flags, starts queued downloads on Wi-Fi and corrects
 * play states so that only the service's current track shows PLAYING, STREAMING or PAUSED. It
 * returns a Boolean, which onPostExecute uses on the UI thread to refresh the list adapter.
 */
package com.nortaza.jw_music;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings cached track states in line with the current playback state
final class BackgroundTask extends AsyncTask
{
	/**
	 * Must be assigned before execute, because doInBackground dereferences it without a check.
	 */
	Audio77277 activity;

	/**
	 * Returns true when any cache entry changed, which makes onPostExecute refresh the list. It
	 * returns false without a playlist or cache service. Null tracks are skipped. Cancellation is
	 * checked before each track and returns what was changed so far.
	 */
	@Override
	protected Object doInBackground(Object[] params)
	{
		// Only ever set to true, so it reports whether anything at all changed during the pass.
		boolean result = false;
		if (activity.playlist == null || activity.audioCacheService == null)
		{
			return new Boolean(result); // No playlist or no cache to set status on
		}

		boolean allowCache = false;
		boolean allowDownload = false;
		
		// Connectivity is read once per run, so a network change during the loop only takes effect
		// on the next run; both reads need ConnectivityChecker's context to be set.
		allowCache = ConnectivityChecker.isOnline();
		allowDownload = ConnectivityChecker.isOnWifi();

		// If service running, set correct states
		if (activity.audioService != null)
		{
			// isSamePlaylist against the service's playlist decides whether the service's current
			// item applies to these rows.
			boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

			// Use empty track for checks if current playlist isn't playing
			AudioItem currentTrack = (isPlaylistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

			// Update cached track status values
			int trackCount = activity.playlist.getTrackCount();
			for (int i = 0; i < trackCount; i++)
			{
				if (isCancelled())
				{
					return new Boolean(result);
				}

				AudioItem audioItem = activity.playlist.getItem(i);
				if (audioItem == null)
					continue;
				String key = audioItem.getFileOrUri();
				// Used only together with isPlaylistPlaying, so its value does not matter when
				// this playlist is not playing.
				boolean isCurrentTrack = AudioItem.isSameTrack(audioItem, currentTrack);

				if (activity.audioCacheService.hasEntry(key))
				{
					CacheItem item = activity.audioCacheService.getItem(key);

					// A lock is released unless caching is allowed and the cache file is ready.
					if (item.isComplete() && !(allowCache && activity.isCached(key)))
					{
						// Cached item should no longer be locked
						activity.audioCacheService.setComplete(key, false);
						result = true;
					}

					// Example: track 2 was STREAMING but the service has moved on to track 3, so
					// track 2 becomes STOPPED in this pass and track 3 takes its play state in the
					// block below.
					CacheState currentState = item.getState();

					// With downloads allowed, a queued entry for a remote, downloadable track starts
					// its download.
					if (allowDownload && currentState == CacheState.QUEUED)
					{
						// isDownloadable already means REMOTE. Example: a REMOTE track whose entry
						// is QUEUED starts downloading on Wi-Fi, and on mobile data it stays
						// QUEUED until a later run on Wi-Fi.
						if (audioItem.isDownloadable() && !audioItem.getTrackType().isLocalFile())
							activity.audioCacheService.download(audioItem.getFileOrUri(), false, false);
					}
					else if (currentState == CacheState.PLAYING || currentState == CacheState.STREAMING)
					{
						// No longer playing?
						if (!isPlaylistPlaying || !isCurrentTrack)
						{
							// Inconsistent state - cached item should be stopped
							activity.audioCacheService.setStatus(key, CacheState.STOPPED);
							result = true;
						}
					}

				}

				// Check for play status of current track
				if (isPlaylistPlaying && isCurrentTrack)
				{
					// Runs even when the key is not in the cache. It sets result on every pass
					// while the current track plays or is paused, so the list refreshes on each
					// run.
					if (activity.audioService.isPlaying())
					{
						// isStreaming chooses between STREAMING and PLAYING; a current track that
						// is preparing or stopped keeps its entry's state.
						if (activity.audioService.isStreaming())
						{
							activity.audioCacheService.setStatus(key, CacheState.STREAMING);
							result = true;
						}
						else
						{
							activity.audioCacheService.setStatus(key, CacheState.PLAYING);
							result = true;
						}
					}
					else if (activity.audioService.isPaused())
					{
						activity.audioCacheService.setStatus(key, CacheState.PAUSED);
						result = true;
					}
				}
			}
		}
		else // Service not running - only release locks
		{
			// Update cached track status values
			int trackCount = activity.playlist.getTrackCount();
			// Without the audio service only locks are released; play states are left as they are.
			for (int i = 0; i < trackCount; i++)
			{
				if (isCancelled())
				{
					return new Boolean(result);
				}

				AudioItem audioItem = activity.playlist.getItem(i);
				if (audioItem == null)
					continue;
				String key = audioItem.getFileOrUri();

				// The same lock check as in the first loop, joined into one condition because no
				// play state is updated here.
				if (activity.audioCacheService.hasEntry(key)
						&& activity.audioCacheService.getItem(key).isComplete()
						&& !(allowCache && activity.isCached(key)))
				{
					// Cached item should no longer be locked
					activity.audioCacheService.setComplete(key, false);
					result = true;
				}
			}
		}

		return new Boolean(result);
	}

	/**
	 * Empty: a cancelled run drops its result and leaves any changes already made to the cache
	 * service in place.
	 */
	@Override
	protected void onCancelled()
	{
	}

	/**
	 * AsyncTask calls onCancelled instead of this after a cancel, so the adapter is notified only
	 * for completed runs.
	 */
	@Override
	protected void onPostExecute(Object result)
	{
		Boolean needsUpdate = (Boolean)result;
		if (!isCancelled() && needsUpdate.booleanValue())
		{
			// The list adapter is cast to BaseAdapter for notifyDataSetChanged; a missing adapter
			// skips the refresh.
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged(); // Update cache status indicator
		}
	}

}
