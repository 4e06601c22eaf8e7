/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome as a broadcast. Every step records a
 * PlaylistStatus in the status field and in a private SharedPreferences file, so the static
 * readStatus and is... helpers can answer from any ContextWrapper. A successful load or expand
 * publishes its result through the static current playlist, which later EXPAND and SAVE requests
 * read, so a playlist must be loaded or set before it can be expanded or saved. CANCEL is handled
 * in onStartCommand on the main thread: it raises the cancelled flag, cancels the active
 * PlaylistFile and PlaylistExpander, and stops the service. onDestroy cancels unfinished work the
 * same way, except while saving.
 */
package com.nortaza.jw_music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio77278_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process. It is written only after a successful load or
     * expand, or through setCurrentPlaylist, and it is the input for EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the NOT_LOADED
     * broadcast read this field, so setStatus must run before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand on the main thread while onHandleIntent runs on the worker
     * thread, hence volatile. No shown code clears it, so it stays true for the rest of this
     * instance's requests.
     */
    private volatile boolean cancelled;
    /**
     * The expander of the latest EXPAND request, kept so that onStartCommand and onDestroy can
     * cancel it from another thread.
     */
    private volatile PlaylistExpander expander;

    /**
     * The PlaylistFile of the latest load or save. Each call replaces it, so a cancel reaches
     * whichever file operation is current.
     */
    private volatile PlaylistFile store;

    public Audio77278_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audio77278_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist PLAYLIST) {
        currentPlaylist = PLAYLIST;
    }

    /**
     * Returns the playlist only when the load succeeds and the data is fresh. Otherwise returns
     * null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left as LOADING when the
     * store reports cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        store = new PlaylistFile();
        if (store != null) {

            try {

                // The clock is read before readFile, so the age measured below does not count the
                // time spent reading.
                long timeLoaded = System.currentTimeMillis();

                // load the playlist
                store.readFile(this, filename);

                // proceed only if it was not cancelled
                if (!store.isCancelled() && !store.isFailed()) {

                    // check if loaded playlist data is stale
                    long howOld = timeLoaded - store.timestamp;
                    // A maxAgeMillis of zero or less turns expiry off. With a file stamped
                    // 3,600,000 ms before timeLoaded and the 86,400,000 ms default, howOld is
                    // 3,600,000, so the data is FRESH. A timestamp later than timeLoaded gives a
                    // negative howOld and counts as STALE.
                    if (maxAgeMillis <= 0L || (howOld >= 0 && howOld <= maxAgeMillis)) {

                        // time never expires,   or
                        // returning an up-to-date, un-expired playlist.

                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    // A store that is cancelled but not failed reaches neither branch, so the
                    // status stays LOADING and onHandleIntent reports the cancel itself.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null unless the data was fresh and createPlaylist returned a playlist.
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted under the same preferences name and key, so it
     * works from any ContextWrapper, with or without a running service. With no stored key it
     * returns UNKNOWN. A stored string that is not a PlaylistStatus constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.nortaza.jw_music.Audio77278.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // True only while the last persisted status is EXPANDING.
        return (readStatus(context) == PlaylistStatus.EXPANDING) ?
                true : false;

    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ?
                true : false;

    }

    /**
     * These checks read the persisted status, so once the service stops they report whatever
     * status it wrote last.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ?
                true : false;

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // if we were in the middle of loading, go ahead and force the loading to stop
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is not interrupted. Only a read that is pending or running is
            // marked CANCELLED, by writing its state field directly.
            if (store != null) {
                if (store.isPending() || store.isRunning())
                    store.state = TaskState.CANCELLED;
            }
        }
        // let if finish saving, if saving

        // if we were in the middle of expanding, go ahead and force the expanding to stop
        if (expander != null) {
            // cancel() is called only on an expander that has not finished, so a completed result
            // is left as it is.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on its worker thread, so LOAD, EXPAND and
        // SAVE never overlap within one instance. The action string selects the branch.
        if (intent != null) {

            final String action = intent.getAction();
            if ("com.nortaza.jw_music.Audio77278.PlaylistManager.action.LOAD".equals(action)) {

                // load intent
                setStatus(PlaylistStatus.LOADING);
                // LOADING was persisted before this read, so the status helpers see the request as
                // active even when the filename check then fails.
                final String FILENAME = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit is 86,400,000 ms, that is 24 × 60 × 60 × 1000,
                // one day.
                final long MAX_AGE_MILLISECS = intent.getLongExtra(
                        "com.nortaza.jw_music.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // make sure we have a filename
                if (FILENAME == null || "".equals(FILENAME)) {
                    // A null or empty filename fails before any file access. When the name is
                    // null, the error broadcast carries no FILENAME extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);

                } else {

                    // load the playlist
                    Playlist playlist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);

                    // broadcast the playlist, if loaded
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled()) ) {
                        // Cancellation is checked before the result, so even a playlist that
                        // loaded is discarded once any cancel flag is set. expander.isCancelled
                        // can reflect an earlier EXPAND request in this instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(FILENAME, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            Intent i = new Intent();
                            i.setAction("com.nortaza.jw_music.Audio77278.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before sendBroadcast, so a receiver that reacts to
                            // PLAYLIST_LOADED by calling getCurrentPlaylist finds the new
                            // playlist.
                            setCurrentPlaylist(playlist);
                            i.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", FILENAME);

                            sendBroadcast(i);
                        }

                    } else {
                        // Reached when loadPlaylist returned null without a cancel. The STATUS
                        // extra carries the status loadPlaylist left, such as STALE or NOT_FOUND.
                        Intent i = new Intent();
                        i.setAction("com.nortaza.jw_music.Audio77278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.nortaza.jw_music.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", FILENAME);
                        sendBroadcast(i);
                    }
                }

            } else if ("com.nortaza.jw_music.Audio77278.PlaylistManager.action.EXPAND".equals(action)) {

                // expand intent
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist already published by a load or by
                // setCurrentPlaylist. With none, it ends as ERROR_EXPANDING and the broadcast
                // carries no ids.
                final Playlist PLAYLIST = getCurrentPlaylist();

                if (PLAYLIST != null) {

                    final String PLAYLIST_ID = PLAYLIST.getId();
                    // Each of these must name a string-array resource. The default 0 makes
                    // getStringArray throw Resources.NotFoundException: ERROR_EXPANDING.
                    final int FILES_RES = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int TITLES_RES = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int DESCRIPTIONS_RES = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int TRACK_TYPES_RES = intent.getIntExtra("com.nortaza.jw_music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // optional filename for use after expanding
                    final String FILENAME = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME");
                    // The save flag is read only when FILENAME is not the empty string. A null
                    // FILENAME also passes this test, so the flag can be true, and savePlaylist
                    // then ends in ERROR_SAVING.
                    final boolean SAVE_AFTER_EXPANDING = (!"".equals(FILENAME)) ?
                            intent.getBooleanExtra(
                                    "com.nortaza.jw_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false) : false;


                    // expand the playlist
                    Playlist playlist = null;

                    // A cancel that arrived earlier ends the request here, before any resource is
                    // read or any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, PLAYLIST.getId());
                        return;

                    } else if (PLAYLIST != null) {

                        Resources r = getResources();

                        if (r != null) {

                            // Stored in the field before use, so a CANCEL or onDestroy on another
                            // thread can cancel it while addTracks or build runs.
                            expander = new PlaylistExpander(PLAYLIST.getId(), PLAYLIST.getTitle());

                            if (expander != null) {

                                try {
                                    // read the resources
                                    String[] files = r.getStringArray(FILES_RES);
                                    String[] titles = r.getStringArray(TITLES_RES);
                                    String[] descriptions = r.getStringArray(DESCRIPTIONS_RES);
                                    String[] trackTypes = r.getStringArray(TRACK_TYPES_RES);

                                    // expand the playlist
                                    playlist =
                                            expander
                                                    .setDescription(PLAYLIST.getDescription())
                                                    .setArtwork(PLAYLIST.getArtwork())
                                                    .setGenre(PLAYLIST.getGenre())
                                                    .setCategory(PLAYLIST.getCategory())
                                                    .addTracks(
                                                            files, titles, descriptions, trackTypes)
                                                    .build();
                                } catch (Resources.NotFoundException e) {
                                    // a missing resource id extra; playlist stays null
                                }
                            }
                        }
                    }

                    // As in the load branch, a cancel outranks a playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, PLAYLIST_ID);

                    } else if (playlist != null) {

                        // EXPANDED is persisted before the broadcast and before any save. A save
                        // then moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.nortaza.jw_music.Audio77278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            setCurrentPlaylist(playlist);
                            i.putExtra("com.nortaza.jw_music.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

                            sendBroadcast(i);
                        }

                        // save the expanded playlist, if told to
                        if (SAVE_AFTER_EXPANDING) {
                            savePlaylist(playlist, FILENAME);
                        }

                    } else {
                        // Reached when a resource lookup threw or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, PLAYLIST_ID);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.nortaza.jw_music.Audio77278.PlaylistManager.action.SAVE".equals(action)) {

                // save intent
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the currently published playlist. A null playlist or filename
                // leads to ERROR_SAVING inside savePlaylist.
                final Playlist PLAYLIST = getCurrentPlaylist();
                final String FILENAME = intent.getStringExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME");

                savePlaylist(PLAYLIST, FILENAME);

            } else if ("com.nortaza.jw_music.Audio77278.PlaylistManager.action.CANCEL".equals(action)) {
                // cancel intent
                // noop
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued. A CANCEL therefore takes effect
        // while onHandleIntent is still busy with an earlier request, instead of waiting its turn.
        if (intent != null && "com.nortaza.jw_music.Audio77278.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;

            if (store != null) {
                // Unlike onDestroy, this cancels the store even during a save.
                store.state = TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // The CANCEL intent is still passed to super.onStartCommand below, and its branch in
            // onHandleIntent does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Writes the playlist through a new PlaylistFile and broadcasts PLAYLIST_SAVED on success. A
     * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {

                    setStatus(PlaylistStatus.SAVING);

                    // save the playlist to file

                    store = new PlaylistFile(playlist);
                    // The new PlaylistFile replaces store, so a cancel now targets this write.
                    // onDestroy leaves it alone because the status is SAVING.
                    if (store != null) {

                        try {

                            // save the playlist
                            store.writeFile(this, filename);
                            setStatus(PlaylistStatus.SAVED);

                            // broadcast a SAVED message
                            Intent i = new Intent();
                            i.setAction("com.nortaza.jw_music.Audio77278.PlaylistManager.broadcast.PLAYLIST_SAVED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                            // Returning here skips the ERROR_SAVING lines that every failure path
                            // falls through to.
                            return;

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // dont do anything but let it fall thru to the error below
                    }
                }
            }
        }

        // if we made it here, there has been an error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the persisted copy together. commit() writes synchronously on the
     * calling thread, so the stored status is in place before any broadcast that follows.
     */
    private void setStatus(final PlaylistStatus STATUS) {

        status = STATUS;
        SharedPreferences preferences = getSharedPreferences(
                "com.nortaza.jw_music.Audio77278.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", STATUS.name());
                editor.commit();
            }
        }

    }

    /**
     * Sends the ERROR broadcast with the current status field as STATUS. FILENAME and PLAYLIST_ID
     * are attached only when not null, so receivers must expect either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();

        i.setAction("com.nortaza.jw_music.Audio77278.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.nortaza.jw_music.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            i.putExtra("com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            i.putExtra("com.nortaza.jw_music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(i);
    }
}
