/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the job from the Intent action and reporting each outcome as a broadcast with filename,
 * playlist id or status extras. Results live in the static currentPlaylist, which expand and save
 * take as their input, so a load or setCurrentPlaylist must come first. Every state change goes
 * through setStatus, which also persists the status name in private SharedPreferences so the
 * static readStatus and is… helpers can query it from any ContextWrapper. A cancel Intent is
 * caught in onStartCommand on the main thread, setting volatile flags that the worker consults
 * when a load or expand finishes.
 */
package com.nortaza.jw_music;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio77281_PlaylistManager extends IntentService {

    /**
     * A load needs a non-empty EXTRA_FILENAME and may pass EXTRA_MAX_AGE_MILLISECS; a max age of
     * zero or less turns off the staleness check in loadPlaylist.
     */
    public static final String ACTION_LOAD =
        "com.nortaza.jw_music.Audio77281.PlaylistManager.action.LOAD";

    /**
     * Same string as EXTRA_BROADCAST_FILENAME, so the request key and the reply key are
     * interchangeable.
     */
    public static final String EXTRA_FILENAME =
        "com.nortaza.jw_music.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.nortaza.jw_music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, small enough for int arithmetic before widening to
     * long; used when a load Intent has no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // one day

    public static final String ACTION_SAVE =
        "com.nortaza.jw_music.Audio77281.PlaylistManager.action.SAVE";

    /**
     * An expand reads currentPlaylist plus four string-array resource ids, and may pass
     * EXTRA_FILENAME with EXTRA_SAVE_AFTER_EXPANDING to save the result.
     */
    public static final String ACTION_EXPAND =
        "com.nortaza.jw_music.Audio77281.PlaylistManager.action.EXPAND";

    public static final String EXTRA_FILES_RES_ID =
        "com.nortaza.jw_music.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
        "com.nortaza.jw_music.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.nortaza.jw_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.nortaza.jw_music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only with a non-empty filename; the save then runs through savePlaylist after the
     * EXPANDED broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.nortaza.jw_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Sending an Intent with this action cancels any running task and stops the service.
    public static final String ACTION_CANCEL =
            "com.nortaza.jw_music.Audio77281.PlaylistManager.action.CANCEL";

    /**
     * Written only by setStatus on the worker thread; volatile because onDestroy reads it on the
     * main thread. Its name is also copied into NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sent with EXTRA_BROADCAST_FILENAME after currentPlaylist holds the loaded playlist, so
     * receivers can fetch it with getCurrentPlaylist.
     */
    public static final String ACTION_PLAYLIST_LOADED =
        "com.nortaza.jw_music.Audio77281.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load yields no playlist and no cancel was seen; EXTRA_BROADCAST_STATUS says why,
     * for example STALE or NOT_FOUND.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.nortaza.jw_music.Audio77281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent only after writeFile returns without an IOException.
     */
    public static final String ACTION_PLAYLIST_SAVED =
        "com.nortaza.jw_music.Audio77281.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries the expanded playlist's id in EXTRA_BROADCAST_PLAYLIST_ID.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
        "com.nortaza.jw_music.Audio77281.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast this if there's an error during loading, saving, or expanding.
    public static final String ACTION_PLAYLIST_ERROR =
        "com.nortaza.jw_music.Audio77281.PlaylistManager.broadcast.ERROR";

    // Extra put into the broadcast Intent passing a String with the name of the file.
    public static final String EXTRA_BROADCAST_FILENAME =
        "com.nortaza.jw_music.PlaylistManager.extra.FILENAME";
    // Extra put into the broadcast Intent passing a String with the Playlist ID.
    public static final String EXTRA_BROADCAST_PLAYLIST_ID =
            "com.nortaza.jw_music.PlaylistManager.extra.PLAYLIST_ID";
    // Extra put into the broadcast Intent passing a String with the current status.
    public static final String EXTRA_BROADCAST_STATUS =
        "com.nortaza.jw_music.PlaylistManager.extra.STATUS";

    /**
     * readStatus and setStatus must use this file name and key together, or status queries fall
     * back to UNKNOWN.
     */
    private static final String SHARED_PREFS_NAME =
            "com.nortaza.jw_music.Audio77281.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty; a later expand or save reads it here.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load or save; volatile so onStartCommand and onDestroy on the main thread
     * see the task the worker is running.
     */
    private volatile PlaylistFile storage;
    private volatile PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared in this class; the load and expand branches
     * check it.
     */
    private volatile boolean cancelled;

    public Audio77281_PlaylistManager() {
        super("Audio77281_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise maps the stored name back with
     * valueOf, which round-trips because setStatus stores name(). The stored value outlives the
     * process, so it stays LOADING after a crash mid-load until the next setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            String stName = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            st = PlaylistStatus.valueOf(stName);
        }
        return st;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread and can arrive while the worker is still busy, for example after
     * stopSelf from a cancel, so it flags live tasks rather than waiting for them.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {  // saving is not cancelled here.
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = TaskState.CANCELLED;  // stop loading playlist in PlaylistFile.
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();  // stop expanding playlist in PlaylistExpander.
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted before validation so isLoadingOrExpanding reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliSecs =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // A null or empty filename skips the read and ends in ERROR_LOADING with an error
            // broadcast.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked before the result so a playlist read just before a cancel is dropped,
                // not published; storage may have been marked CANCELLED by onStartCommand after
                // readFile returned.
                if (cancelled || (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistBroadcast = new Intent();
                        playlistBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                        playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status stays FRESH as loadPlaylist left it; this playlist becomes the
                        // input for later expand and save requests.
                        currentPlaylist = playlist;  // save loaded playlist.
                        playlistBroadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
                        sendBroadcast(playlistBroadcast);
                    }
                } else {
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedBroadcast.putExtra(EXTRA_BROADCAST_STATUS, status.name());
                    notLoadedBroadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
                    sendBroadcast(notLoadedBroadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Local copy keeps the same input for the whole branch even if currentPlaylist is
            // reassigned meanwhile.
            final Playlist partiallyExpandedPlaylist = currentPlaylist;  // current playlist.
            if (partiallyExpandedPlaylist != null) {
                final String playlistId = partiallyExpandedPlaylist.getId();
                // All four ids must be supplied; 0 is not a valid resource id and getStringArray
                // throws Resources.NotFoundException for it, which ends in ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Filename "a" with the flag true saves after expanding; filename "" never saves
                // even with the flag true.
                final boolean shouldSaveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel seen before any work ends the request with CANCELLED_EXPANDING and
                // leaves currentPlaylist unchanged.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partiallyExpandedPlaylist.getId());
                    return;
                } else if (partiallyExpandedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before building so onStartCommand or onDestroy can
                        // cancel it mid-build.
                        expander = new PlaylistExpander(partiallyExpandedPlaylist.getId(),
                                partiallyExpandedPlaylist.getTitle());
                        if (expander != null) {
                            try {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The builder starts from the current playlist's tracks, options,
                                // settings and extras, then gets the four resource arrays through
                                // addTracks; build's result becomes the candidate new playlist.
                                expandedPlaylist = expander.setTracks(partiallyExpandedPlaylist.getTracks())
                                    .setOptions(partiallyExpandedPlaylist.getOptions())
                                    .setSettings(partiallyExpandedPlaylist.getSettings())
                                    .setExtras(partiallyExpandedPlaylist.getExtras())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            } catch (Resources.NotFoundException nfe) {
                                // a missing resource id extra; nothing was expanded.
                            }
                        }
                    }
                }

                // Cancellation wins even if build returned a playlist, so a cancelled expansion
                // never replaces currentPlaylist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;  // save expanded playlist.
                        broadcastIntent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID,
                                expandedPlaylist.getId());
                        sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast; the save's own SAVING, then SAVED or
                    // ERROR_SAVING, overwrites EXPANDED in the stored status.
                    if (shouldSaveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                } else {
                    // Reached when getResources gave null, a resource lookup threw, or build
                    // returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);  // unknown error.
                    broadcastError(null, playlistId);
                }
            } else {  // error - no partiallyExpandedPlaylist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds; a null playlist or a null or empty filename
            // ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;  // immediately flag to cancel any task.

            if (storage != null) storage.state = TaskState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file is read, not cancelled or failed, and fresh enough;
     * every other path returns null. A cancelled read sets no status here, leaving
     * CANCELLED_LOADING to the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        storage = new PlaylistFile();
        if (storage == null) return null;

        try {
            // Taken before readFile so time spent reading does not count toward the file's age.
            long nowMillis = System.currentTimeMillis();
            storage.readFile(this, filename);
            if (!storage.isCancelled() && !storage.isFailed()) {
                final long ageMilliSecs = nowMillis - storage.timestamp;
                // With max age 86,400,000 and a timestamp 100,000,000 ms before now, the age
                // exceeds the limit and gives STALE with no playlist; a future timestamp gives a
                // negative age and is also STALE; max age 0 always builds the playlist.
                if (maxAgeMilliSecs > 0L &&
                        (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = storage.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (storage.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new PlaylistFile and writes it; the success path returns right after
     * the SAVED broadcast, so only a null playlist, a null or empty filename or an IOException
     * reaches the ERROR_SAVING lines.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            storage = new PlaylistFile(playlist);
            if (storage == null) return;
            try {
                storage.writeFile(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent playlistBroadcast = new Intent();
                playlistBroadcast.setAction(ACTION_PLAYLIST_SAVED);
                playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                playlistBroadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
                sendBroadcast(playlistBroadcast);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // The filename may be null here; broadcastError then omits that extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field, then commits synchronously, so once this returns readStatus in another
     * component sees the new value; commit blocks the worker thread, not the main thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads status from the field, so callers must call setStatus first; a null filename or id
     * leaves its extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BROADCAST_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    // see if the current status is EXPANDING.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the instance field, so it works without a running
        // service instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // see if the current status is LOADING or EXPANDING.
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // True for either in-progress state as last persisted by setStatus.
        PlaylistStatus st = readStatus(contextWrapper);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    // see if the current status is SAVING or EXPANDING.
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // A save started after expanding first stores SAVING, so this stays true across that
        // hand-over.
        PlaylistStatus st = readStatus(contextWrapper);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }
}
