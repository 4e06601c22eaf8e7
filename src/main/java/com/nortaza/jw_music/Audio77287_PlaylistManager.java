/*
 * RUNS PLAYLIST LOAD, EXPAND AND SAVE REQUESTS ONE AT A TIME ON THE INTENTSERVICE WORKER THREAD,
 * PICKING THE WORK BY INTENT ACTION IN onHandleIntent. EACH STEP RECORDS ITS PROGRESS WITH
 * setStatus, WHICH WRITES BOTH A FIELD AND SHARED PREFERENCES, SO THE STATIC readStatus AND
 * isExpanding-STYLE CHECKS CAN ANSWER FROM ANY CONTEXT. A LOADED OR EXPANDED PLAYLIST IS KEPT IN
 * THE STATIC currentPlaylist, WHICH LATER EXPAND AND SAVE REQUESTS READ, AND EACH OUTCOME IS
 * BROADCAST. A CANCEL REQUEST IS HANDLED ON THE MAIN THREAD IN onStartCommand BY FLAGGING STATE
 * THAT THE WORKER CHECKS BETWEEN STEPS.
 */
package com.nortaza.jw_music;

import android.app.IntentService;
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
public class Audio77287_PlaylistManager extends IntentService {

    /**
     * STATIC, SO IT IS SHARED BY EVERY INSTANCE AND BY getCurrentPlaylist AND setCurrentPlaylist.
     * IT KEEPS ITS VALUE AFTER THE SERVICE IS DESTROYED FOR AS LONG AS THE PROCESS LIVES.
     */
    private static Playlist currentPlaylist;
    /**
     * broadcastError AND THE NOT-LOADED BROADCAST COPY THIS VALUE, SO setStatus MUST RUN BEFORE
     * THEM. IT IS VOLATILE BECAUSE onDestroy READS IT ON THE MAIN THREAD WHILE THE WORKER WRITES
     * IT.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * HOLDS THE CURRENT READ OR WRITE TASK. onStartCommand AND onDestroy MARK IT CANCELLED FROM
     * THE MAIN THREAD WHILE THE WORKER IS USING IT.
     */
    private volatile PlaylistFile playlistStore;
    /**
     * STAYS SET AFTER AN EXPAND REQUEST ENDS, SO LATER CANCEL CHECKS IN THIS INSTANCE STILL SEE
     * THAT BUILDER.
     */
    private volatile PlaylistExpander expander;
    /**
     * SET ONLY BY A CANCEL REQUEST IN onStartCommand AND NEVER CLEARED HERE. THE LOAD AND EXPAND
     * BRANCHES TEST IT SO THEY CAN STOP EARLY.
     */
    private volatile boolean cancelled;

    public Audio77287_PlaylistManager() {
        super("Audio77287_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * RETURNS THE STORED PLAYLIST ONLY WHEN THE LOAD WAS NOT CANCELLED, DID NOT FAIL AND IS NOT
     * EXPIRED. EVERY OTHER OUTCOME RETURNS NULL. A CANCEL WITHOUT AN EXCEPTION LEAVES status AS THE
     * CALLER SET IT.
     */
    private Playlist loadPlaylist(String filename, long maxExpiration) {

        Playlist playlist = null;
        playlistStore = new PlaylistFile();
        if (playlistStore != null) {

            try {

                // THE TIME IS TAKEN BEFORE THE READ, SO THE AGE IS MEASURED FROM THE START OF THE
                // LOAD.
                final long now = System.currentTimeMillis();
                playlistStore.readFile(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {

                    final long age = now - playlistStore.timestamp;
                    // A maxExpiration OF ZERO OR LESS TURNS THE AGE CHECK OFF. WITH THE DEFAULT OF
                    // 86,400,000 MS, A FILE STAMPED 90,000,000 MS BEFORE now IS TOO OLD AND IS
                    // STALE. A STAMP LATER THAN now GIVES A NEGATIVE AGE AND IS ALSO STALE.
                    if (maxExpiration > 0L && (age < 0L || age > maxExpiration)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * RETURNS UNKNOWN WHEN NOTHING IS STORED. BOTH TAGS MUST MATCH THOSE IN setStatus, OR THIS
     * METHOD NEVER SEES THE WRITTEN VALUE.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String PREF_TAG = "com.nortaza.jw_music.Audio77287.PlaylistManager";
        final String STATUS_TAG = "STATUS";
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_TAG)) {
                final String statusName = prefs.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EVERY PATH EXCEPT A SUCCESSFUL WRITE FALLS THROUGH TO ERROR_SAVING: A NULL PLAYLIST, A NULL
     * OR EMPTY FILENAME, OR AN IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SET HERE TOO SO THE EXPAND-THEN-SAVE PATH SHOWS SAVING. THIS ALSO STOPS onDestroy
            // FROM MARKING THE WRITE CANCELLED.
            setStatus(PlaylistStatus.SAVING);

            // REPLACES THE STORE LEFT BY ANY EARLIER LOAD, SO CANCEL AND onDestroy NOW ACT ON THIS
            // WRITE.
            playlistStore = new PlaylistFile(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.writeFile(this, filename);

                    // SAVE SUCCEEDED, BROADCAST AN APPROPRIATE MESSAGE
                    setStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(
                            "com.nortaza.jw_music.Audio77287.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    );
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                            "com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename
                    );
                    sendBroadcast(savedIntent);
                    // RETURNING HERE SKIPS THE ERROR REPORT BELOW, WHICH EVERY OTHER PATH REACHES.
                    return;

                } catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // REACH HERE ONLY IF AN ERROR OCCURRED, SO REPORT IT
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit WRITES BEFORE RETURNING, SO THE NEW VALUE IS ALREADY STORED WHEN ANY LATER BROADCAST
     * IS SENT. BOTH TAGS MUST MATCH readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final String PREF_TAG = "com.nortaza.jw_music.Audio77287.PlaylistManager";
        final String STATUS_TAG = "STATUS";
        final SharedPreferences prefs = getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_TAG, status.name());
                editor.commit();
            }
        }
    }

    /**
     * THE STATUS EXTRA IS READ FROM THE status FIELD, SO CALLERS SET THE FAILURE OR CANCEL STATUS
     * FIRST. FILENAME AND PLAYLIST ID ARE ADDED ONLY WHEN NOT NULL, SO RECEIVERS MUST ALLOW EITHER
     * ONE TO BE ABSENT.
     */
    private void broadcastError(String filename, String playlistId) {
        // LOADING, EXPANDING, OR SAVING FAILED,
        // SO BROADCAST AN APPROPRIATE MESSAGE
        final Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.nortaza.jw_music.Audio77287.PlaylistManager.broadcast.ERROR"
        );

        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.nortaza.jw_music.PlaylistManager.extra.STATUS", status.name()
        );
        if (filename != null) {
            errorIntent.putExtra(
                    "com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename
            );
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    "com.nortaza.jw_music.PlaylistManager.extra.PLAYLIST_ID", playlistId
            );
        }
        sendBroadcast(errorIntent);
    }

    /**
     * THESE CHECKS READ THE PERSISTED STATUS, SO THEY REPORT THE LAST STEP THE SERVICE RECORDED,
     * NOT WHETHER AN INSTANCE IS RUNNING NOW.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus statusRead = readStatus(contextWrapper);
        return (statusRead == PlaylistStatus.LOADING ||
                statusRead == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus statusRead = readStatus(contextWrapper);
        return (statusRead == PlaylistStatus.SAVING || statusRead == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A WRITE IS LEFT ALONE WHILE status IS SAVING. ANY OTHER PENDING OR RUNNING TASK IS
        // MARKED CANCELLED, AND AN EXPANSION BELOW IS CANCELLED WHATEVER THE STATUS.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())
        ) {
            playlistStore.state = TaskState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * INTENTS ARRIVE HERE ONE AT A TIME IN QUEUE ORDER, SO AN EXPAND QUEUED AFTER A LOAD SEES THE
     * PLAYLIST THAT LOAD STORED. LOAD, EXPAND AND SAVE EACH SET THEIR IN-PROGRESS STATUS FIRST AND
     * END WITH A BROADCAST.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if ("com.nortaza.jw_music.Audio77287.PlaylistManager.action.LOAD"
                    .equals(action)
                    ) {

                // SET BEFORE THE EXTRAS ARE READ, SO isLoadingOrExpanding IS TRUE FOR THE WHOLE
                // LOAD.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "com.nortaza.jw_music.PlaylistManager.extra.FILENAME"
                );

                // THE DEFAULT IS ONE DAY: 24 * 60 * 60 * 1000 = 86,400,000 MS. A CALLER CAN PASS
                // ZERO OR LESS TO ACCEPT A FILE OF ANY AGE.
                long maxAge = intent.getLongExtra(
                        "com.nortaza.jw_music.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L
                );

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // CHECKED BEFORE THE RESULT IS USED, SO A CANCEL THAT ARRIVES DURING THE READ
                    // WINS EVEN WHEN A PLAYLIST CAME BACK. expander MAY STILL HOLD THE BUILDER OF
                    // AN EARLIER EXPAND REQUEST.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            expander != null && expander.isCancelled()
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {

                            // LOADED PLAYLIST, SO BROADCAST A MESSAGE
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(
                                    "com.nortaza.jw_music.Audio77287.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            );
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STORED BEFORE THE BROADCAST, SO A RECEIVER THAT CALLS
                            // getCurrentPlaylist SEES THE NEW PLAYLIST.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(
                                    "com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename
                            );
                            sendBroadcast(loadedIntent);
                        }

                    } else {

                        // PLAYLIST WAS NOT LOADED, SO BROADCAST A MESSAGE
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(
                                "com.nortaza.jw_music.Audio77287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );

                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // CARRIES THE REASON: STALE, NOT_FOUND OR ERROR_LOADING.
                        notLoadedIntent.putExtra(
                                "com.nortaza.jw_music.PlaylistManager.extra.STATUS", status.name()
                        );
                        notLoadedIntent.putExtra(
                                "com.nortaza.jw_music.PlaylistManager.extra.FILENAME", filename
                        );

                        sendBroadcast(notLoadedIntent);
                    }

                } else {

                    // LOADING FAILED, SO BROADCAST AN APPROPRIATE MESSAGE
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // WHEN THE EXTRA WAS MISSING, filename IS NULL AND THE ERROR BROADCAST LEAVES
                    // IT OUT. AN EMPTY NAME IS STILL SENT.
                    broadcastError(filename, null);
                }

            } else if ("com.nortaza.jw_music.Audio77287.PlaylistManager.action.EXPAND"
                    .equals(action)
                    ) {
                setStatus(PlaylistStatus.EXPANDING);

                // WITHOUT AN EARLIER LOAD OR setCurrentPlaylist THIS IS NULL, AND THE REQUEST ENDS
                // IN ERROR_EXPANDING WITH NO ID.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // KEPT SO THAT CANCEL AND ERROR BROADCASTS NAME THE PLAYLIST AS IT WAS BEFORE
                    // EXPANSION.
                    String originalPlaylistId = playlist.getId();

                    // REFERENCES TO STRING ARRAYS, INFO NEEDED TO
                    // EXPAND PLAYLIST WITH TRACKS, DESCRIPTIONS, ETC.
                    int filesResId = intent.getIntExtra(
                            "com.nortaza.jw_music.PlaylistManager.extra.FILES_RES_ID", 0
                    );

                    int titlesResId = intent.getIntExtra(
                            "com.nortaza.jw_music.PlaylistManager.extra.TITLES_RES_ID", 0
                    );

                    int descriptionsResId = intent.getIntExtra(
                            "com.nortaza.jw_music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                    );

                    int trackTypesResId = intent.getIntExtra(
                            "com.nortaza.jw_music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                    );

                    String filename = intent.getStringExtra(
                            "com.nortaza.jw_music.PlaylistManager.extra.FILENAME"
                    );

                    boolean saveAfterExpansion = false;
                    // A NULL FILENAME PASSES THIS TEST. IF SAVE_AFTER_EXPANDING IS SET,
                    // savePlaylist THEN REJECTS THE NAME AND REPORTS ERROR_SAVING AFTER THE
                    // EXPANDED BROADCAST.
                    if (!"".equals(filename)) {

                        saveAfterExpansion = intent.getBooleanExtra(
                                "com.nortaza.jw_music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                        );
                    }

                    Playlist expandedPlaylist = null;
                    // A CANCEL THAT ARRIVED BEFORE THIS POINT ENDS THE REQUEST BEFORE ANY
                    // RESOURCES ARE READ.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // STORED IN THE FIELD SO CANCEL AND onDestroy CAN REACH IT. THE CHAIN
                            // BELOW COPIES DESCRIPTION, DATES AND EXISTING TRACKS, THEN GIVES
                            // addTracks THE FOUR RESOURCE ARRAYS BEFORE build.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                // A MISSING RESOURCE EXTRA LEAVES ID 0. getStringArray THROWS
                                // Resources.NotFoundException FOR IT, WHICH ENDS IN ERROR_EXPANDING.
                                try {
                                    final String[] FILES =
                                            resources.getStringArray(filesResId);

                                    final String[] TITLES =
                                            resources.getStringArray(titlesResId);

                                    final String[] DESCRIPTIONS =
                                            resources.getStringArray(descriptionsResId);

                                    final String[] TRACK_TYPES =
                                            resources.getStringArray(trackTypesResId);

                                    expandedPlaylist = expander.setDescription(playlist.getDescription())
                                            .setCreated(playlist.getCreated())
                                            .setUpdated(playlist.getUpdated())
                                            .setTracks(playlist.getTracks())
                                            .addTracks(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
                                } catch (Resources.NotFoundException nfe) {
                                    // NOTHING WAS EXPANDED, SO expandedPlaylist STAYS NULL.
                                }
                            }
                        }
                    }

                    // CHECKED AFTER build, SO A CANCEL DURING EXPANSION DROPS THE RESULT AND
                    // LEAVES currentPlaylist UNCHANGED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {

                        // EXPANDED PLAYLIST
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            // EXPANDED PLAYLIST, SO BROADCAST A MESSAGE
                            final Intent expandedIntent = new Intent();

                            expandedIntent.setAction(
                                    "com.nortaza.jw_music.Audio77287.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            );

                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(
                                    "com.nortaza.jw_music.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId()
                            );

                            sendBroadcast(expandedIntent);
                        }

                        // THE SAVE RUNS IN THE SAME WORKER CALL, AFTER THE EXPANDED BROADCAST, AND
                        // SENDS ITS OWN SAVED OR ERROR BROADCAST.
                        if (saveAfterExpansion) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {


                        // EXPANDING FAILED, SO BROADCAST A MESSAGE
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {

                    // EXPANDING FAILED, SO BROADCAST A MESSAGE
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // THERE IS NO PLAYLIST, SO NEITHER ID NOR FILENAME IS SENT.
                    broadcastError(null, null);
                }

            } else if ("com.nortaza.jw_music.Audio77287.PlaylistManager.action.SAVE".equals(action)
                    ) {
                // savePlaylist SETS SAVING AGAIN ONLY WHEN ITS INPUT IS VALID. THIS CALL ALSO
                // COVERS THE NULL-PLAYLIST AND BAD-FILENAME CASES UNTIL ERROR_SAVING IS SET.
                setStatus(PlaylistStatus.SAVING);
                // SAVES WHATEVER currentPlaylist HOLDS WHEN THIS REQUEST REACHES THE WORKER.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(
                                "com.nortaza.jw_music.PlaylistManager.extra.FILENAME")
                );
            } else if ("com.nortaza.jw_music.Audio77287.PlaylistManager.action.CANCEL".equals(action)
                    ) {

            }
        }
    }

    /**
     * RUNS ON THE MAIN THREAD BEFORE THE INTENT IS QUEUED, SO A CANCEL TAKES EFFECT WHILE THE
     * WORKER IS STILL BUSY. THE CANCEL INTENT STILL GOES TO super AND LATER REACHES
     * onHandleIntent, WHERE ITS BRANCH DOES NOTHING.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.nortaza.jw_music.Audio77287.PlaylistManager.action.CANCEL"
                    .equals(action)
                    ) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // ASKS FOR THE SERVICE TO STOP, AFTER WHICH onDestroy CANCELS ANY TASK STILL
                // PENDING OR RUNNING.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
