/*
 * Typed form of a raw AsyncTask: the raw doInBackground and onPostExecute forward to typed
 * overloads that do the work. The background pass reads connectivity once and uses each track's
 * fileOrUri as its cache key. For each track it clears stale complete flags, starts queued
 * downloads and sets or clears play states against the audio service's current item. The UI-thread
 * step then refreshes the owner's list adapter, making the same changes in the same order as
 * BackgroundTask.
 */
package com.nortaza.jw_music;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that aligns cache entry flags and states with the playlist; true means something
 * changed. owner must be set before execution because the constructor leaves it null.
 */
final class ExpandPlaylistTask extends AsyncTask {
    /**
     * Read on both threads: doInBackground and onPostExecute dereference it without a null check.
     */
    Audio77283 owner;

    ExpandPlaylistTask() {
        super();
        this.owner = null;
    }

    /**
     * The params given to execute are dropped; the typed overload gets an empty Void array, and
     * its Boolean is passed back as the raw result.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        // Bridges the raw AsyncTask signature to the typed overload.
        return this.doInBackground(new Void[0]);
    }

    // Brings the cache entries of the playlist in line with the files and the playback state.
    protected final Boolean doInBackground(Void[] params) {
        // Only ever turns from false to true, so a single change anywhere makes the run report
        // true.
        boolean changed = false;
        // Without both a playlist and a cache service, nothing is touched and the result is false.
        if (this.owner.playlist != null && this.owner.audioCacheService != null) {
            // Read once before the loops: online decides whether complete flags may stay, and
            // Wi-Fi whether queued entries may start.
            boolean online = ConnectivityChecker.isOnline();
            boolean onWifi = ConnectivityChecker.isOnWifi();
            if (this.owner.audioService != null) {
                // The current item only counts when the service plays this same playlist;
                // otherwise AudioItem.empty() is compared instead.
                boolean withItem = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                AudioItem current = withItem ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.owner.playlist.getTrackCount();
                // Cancellation is checked per item, so a cancelled run can leave the list partly
                // updated.
                for (int index = 0; index < size && !isCancelled(); ++index) {
                    AudioItem item = this.owner.playlist.getItem(index);
                    if (item != null) {
                        String itemKey = item.getFileOrUri();
                        // Computed even when withItem is false; it is then a comparison with the
                        // empty item and is only used together with withItem.
                        boolean itemEqual = AudioItem.isSameTrack(item, current);
                        if (this.owner.audioCacheService.hasEntry(itemKey)) {
                            CacheItem cacheItem = this.owner.audioCacheService.getItem(itemKey);

                            if (cacheItem.isComplete()) {
                                // A complete entry stays complete only while online and when
                                // isCachedLocally returns true for its key.
                                boolean keepComplete = online && Audio77283.isCachedLocally(this.owner, itemKey);
                                // Example: a complete entry while offline gives keepComplete
                                // false, so the flag is cleared and the run reports a change;
                                // online, with isCachedLocally true, nothing happens.
                                if (keepComplete == false) {
                                    this.owner.audioCacheService.setComplete(itemKey, false);
                                    changed = true;
                                }
                            }

                            CacheState state = cacheItem.getState();
                            // Queued entries start downloading only on Wi-Fi,
                            // and only for cacheable items that are not local.
                            if (onWifi && state == CacheState.QUEUED) {
                                // isDownloadable already means REMOTE; the local-file check guards
                                // the download call, which gets both flags false.
                                if (item.isDownloadable() && !item.getTrackType().isLocalFile()) {
                                    this.owner.audioCacheService.download(item.getFileOrUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // item is reset to STOPPED.
                                if (!withItem || !itemEqual) {
                                    // Example: the service plays a track of another playlist, so
                                    // withItem is false and every PLAYING or STREAMING entry here
                                    // becomes STOPPED.
                                    this.owner.audioCacheService.setStatus(itemKey, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item takes STREAMING, PLAYING or PAUSED from the live
                        // service state; any other state leaves it untouched.
                        if (withItem && itemEqual) {
                            // Runs whether or not the key has an entry, and sets changed on every
                            // pass while the current track plays or is paused, so the adapter
                            // refreshes on each such run.
                            if (this.owner.audioService.isPlaying()) {
                                if (this.owner.audioService.isStreaming()) {
                                    this.owner.audioCacheService.setStatus(itemKey, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.owner.audioCacheService.setStatus(itemKey, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.owner.audioService.isPaused()) {
                                this.owner.audioCacheService.setStatus(itemKey, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service, only complete flags are checked and playback states are
                // left as they are.
                int size = this.owner.playlist.getTrackCount();

                for (int index = 0; index < size && !isCancelled(); ++index) {
                    AudioItem item = this.owner.playlist.getItem(index);
                    if (item != null) {
                        String itemKey = item.getFileOrUri();
                        if (this.owner.audioCacheService.hasEntry(itemKey)) {
                            CacheItem cacheItem = this.owner.audioCacheService.getItem(itemKey);

                            if (cacheItem.isComplete()) {
                                boolean keepComplete = online && Audio77283.isCachedLocally(this.owner, itemKey);
                                if (keepComplete == false) {
                                    this.owner.audioCacheService.setComplete(itemKey, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return new Boolean(changed);
    }

    /**
     * Empty: a cancelled run leaves its partial cache changes in place and skips the adapter
     * refresh.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The raw result is always the Boolean built in doInBackground, so the cast holds.
        this.onPostExecute((Boolean) result);
    }

    private void onPostExecute(Boolean result) {
        // The adapter is refreshed only when something changed and the task was not cancelled.
        if (!this.isCancelled() && result) {
            // getListAdapter is cast to BaseAdapter for notifyDataSetChanged; a null adapter skips
            // the refresh.
            BaseAdapter adapter = (BaseAdapter) this.owner.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
