/*
 * Runs in the background to check every playlist entry against the cache service, then refreshes
 * the list adapter on the UI thread if anything changed. activity must be set before the task
 * runs. Without a playback service, it only clears stale complete flags. With one, it also syncs
 * play states and may start downloads on Wi-Fi.
 */
package com.nortaza.jw_music;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/* Brings the cache status of each playlist entry in line with the player; returns whether anything changed. */
final class PlaylistRefreshTaskV2 extends AsyncTask {
    /**
     * The constructor leaves this null, and doInBackground reads it at once, so it must be
     * assigned before execute.
     */
    Audio77255 activity;

    PlaylistRefreshTaskV2() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // Without a playlist or a bound cache service there is nothing to compare, so the result
        // is false and the adapter is not touched.
        if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            // Connectivity is read once per run, so every entry in a pass is judged by the same
            // online and Wi-Fi state.
            boolean isOnline = ConnectivityChecker.isOnline();
            boolean isOnWifi = ConnectivityChecker.isOnWifi();
            if (this.activity.audioService != null) {
                // Play states count only when the service is playing this same playlist; otherwise
                // current is AudioItem.empty(), and !matches alone resets any playing or streaming
                // entry.
                boolean matches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem current = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.activity.playlist.getTrackCount();
                changed = false;
                // The loop checks isCancelled() so a cancelled task stops between entries instead
                // of walking the whole list.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String path = item.getFileOrUri();
                        boolean isSameAs = AudioItem.isSameTrack(item, current);
                        if (this.activity.audioCacheService.hasEntry(path)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                            // A complete flag is kept only while online and isTrackCached confirms
                            // the path; offline, every complete entry is marked incomplete.
                            if (cacheItem.isComplete() && !(isOnline && this.activity.isTrackCached(path))) {
                                this.activity.audioCacheService.setComplete(path, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // On Wi-Fi, a QUEUED entry starts downloading only if it has a
                            // shareable URI and is not a local file.
                            if (isOnWifi && state == CacheState.QUEUED) {
                                if (item.hasShareableUri() && !item.getTrackType().isLocalFile()) {
                                    this.activity.audioCacheService.download(item.getFileOrUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!matches || !isSameAs)) {
                                this.activity.audioCacheService.setStatus(path, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track becomes STREAMING or PLAYING while playing,
                        // or PAUSED while paused. Each pass sets changed here even when the status
                        // is already the same, so a playing track always refreshes the list.
                        if (matches && isSameAs) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(path, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.audioCacheService.setStatus(path, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(path, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                int size = this.activity.playlist.getTrackCount();
                changed = false;
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String path = item.getFileOrUri();
                        if (this.activity.audioCacheService.hasEntry(path) && this.activity.audioCacheService.getItem(path).isComplete() && !(isOnline && this.activity.isTrackCached(path))) {
                            this.activity.audioCacheService.setComplete(path, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Runs on the UI thread, where touching the adapter is allowed; a cancelled task skips the
        // refresh even if it found changes.
        if (!isCancelled() && ((Boolean) result).booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
