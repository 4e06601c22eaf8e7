/*
 * Keeps a small state machine: Stopped, then Preparing while MediaPlayer loads a track, then
 * Playing and Paused. setState is the only writer of that state; it mirrors each change into the
 * playlist and broadcasts it. The player is created on the first track, reused with reset for
 * later ones and released in onDestroy. Its prepared, completion and error callbacks drive the
 * next step, and a completed track loads whatever the playlist reports next.
 */
package com.nortaza.jw_music;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the shared Playlist's tracks with a MediaPlayer. Screens bind to it (action START) to
 * hand it their playlist and read its state, and drive it with the play, pause, stop, next and
 * previous actions. When a track ends it moves on as the playlist's repeat mode says. It keeps the
 * playlist's current track and playback state, and tells the screens what happens through in-app
 * broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Shared with the binding screens through setPlaylist; the PLAY action is ignored while it is
     * null.
     */
    private Playlist playlist;
    /**
     * Snapshot of the playlist's current item taken when a track starts or is restored; it does
     * not follow later playlist moves until startCurrentTrack runs again.
     */
    private AudioItem currentItem;
    /**
     * Written only by setState, which mirrors each change to the playlist and broadcasts it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Created on the first track and reused with reset for later ones; released and cleared in
     * onDestroy.
     */
    private MediaPlayer player;
    /**
     * Set when a data source is chosen: false for assets and local files, true for any other type.
     */
    private boolean streaming;
    private boolean autoResume;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // PLAY needs a playlist; the track index defaults to 0 when the intent carries none.
        if (getPlayAction().equals(action) && playlist != null) {
            play(intent.getIntExtra("com.nortaza.jw_music.extra.TRACK_INDEX", 0));
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getNextAction().equals(action)) {
            // Next and previous move the playlist first and then always load its new current
            // track, even from Paused or Stopped.
            playlist.moveNext(AdvanceReason.MANUAL);
            startCurrentTrack();
        }
        else if (getPreviousAction().equals(action)) {
            playlist.movePrevious();
            startCurrentTrack();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    String getPlayAction() {
        return "com.nortaza.jw_music.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.nortaza.jw_music.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.nortaza.jw_music.audio.action.STOP";
    }

    String getNextAction() {
        return "com.nortaza.jw_music.audio.action.NEXT";
    }

    String getPreviousAction() {
        return "com.nortaza.jw_music.audio.action.PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Brings the playlist just handed over in step with the player's state.
     */
    void notifyPlaylistChanged() {
        if (playlist != null) {
            playlist.setPlaybackState(state);
        }
    }

    /**
     * With restore set and nothing loaded, the playlist's current track (its saved position)
     * becomes the service's current track.
     */
    void setPlaylistPosition(boolean restore) {
        // Only while Stopped, so a restore never replaces a track that is preparing, playing or
        // paused.
        if (restore && playlist != null && state == PlaybackState.Stopped) {
            currentItem = playlist.getCurrentItem();
        }
    }

    PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Auto-resume is on and nothing is loaded.
     */
    boolean isAutoPlayPending() {
        return autoResume && !isActive();
    }

    /**
     * A track is preparing, playing or paused.
     */
    boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * The loaded track plays from a URL.
     */
    boolean isStreaming() {
        return streaming;
    }

    /**
     * A track is loaded, so its duration and position are known.
     */
    boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * In ms; -1 when no track is loaded.
     */
    int getDuration() {
        // isPrepared is true only after a start, so the player is never null or still preparing
        // when it is queried here.
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * In ms; -1 when no track is loaded.
     */
    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.getTitle() : getString(R.string.no_track);
    }

    void seekTo(int position) {
        // A seek outside Playing or Paused is dropped without a broadcast.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = newBroadcast("com.nortaza.jw_music.broadcast.POSITION_CHANGED");
            intent.putExtra("com.nortaza.jw_music.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    /**
     * Resumes the paused track when it is the one asked for; otherwise starts the track at index
     * (-1, no current track, starts the first).
     */
    private void play(int index) {
        // Example: paused on track 3 and asked for 3 resumes from the paused position; asked for
        // 4, or for 3 after index 3 came to hold a different track, loads the track from the
        // start.
        if (state == PlaybackState.Paused && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            playlist.setCurrentTrack(index);
            player.start();
            setState(PlaybackState.Playing);
        }
        else {
            playlist.setCurrentTrack(index == -1 ? 0 : index);
            startCurrentTrack();
        }
    }

    private void pause() {
        // Pause is ignored unless playing, so a pause while Preparing does not prevent onPrepared
        // from starting playback.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // reset keeps the player for reuse; stopSelf ends the started service, though bound
            // screens keep it alive until they unbind.
            player.reset();
        }
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Loads the playlist's current track and prepares it; playing starts once it is prepared.
     * Without a current track the player stops.
     */
    private void startCurrentTrack() {
        currentItem = playlist.getCurrentItem();
        // Both broadcasts go out before the null check, so screens hear of the change even when
        // there is no current track and playback stops.
        sendBroadcast(newBroadcast("com.nortaza.jw_music.broadcast.TRACK_CHANGED"));
        Intent text = newBroadcast("com.nortaza.jw_music.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.nortaza.jw_music.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
        if (currentItem == null) {
            stop();
            return;
        }
        // Listeners are attached only when the player is created; later tracks reuse it after
        // reset, which returns it to the idle state that setDataSource requires.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        else {
            player.reset();
        }
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.getTrackType() == TrackType.ASSET) {
                // Asset tracks are opened relative to the playlist's asset folder, e.g. folder
                // "songs" and file "a.mp3" give "songs/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + currentItem.getFileOrUri());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
                streaming = false;
            }
            else {
                player.setDataSource(currentItem.getFileOrUri());
                streaming = !currentItem.getTrackType().isLocalFile();
            }
            // Preparation runs asynchronously; onPrepared starts playback and onError reports a
            // failure.
            player.prepareAsync();
        }
        catch (IOException e) {
            // An IOException while opening the source stops playback and broadcasts the exception
            // text.
            fail(e.toString());
        }
    }

    /**
     * Stops first, so that the screens' Stopped handling does not clear the message they show.
     */
    private void fail(String message) {
        stop();
        Intent intent = newBroadcast("com.nortaza.jw_music.broadcast.ERROR");
        intent.putExtra("com.nortaza.jw_music.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // TRACK_COMPLETED lets the playlist apply its repeat mode; whatever current track it then
        // reports is loaded, and none stops playback.
        playlist.moveNext(AdvanceReason.TRACK_COMPLETED);
        startCurrentTrack();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // The playlist may be unset, since stop can run before a screen hands one over; the
        // broadcast is sent either way.
        if (playlist != null) {
            playlist.setPlaybackState(state);
        }
        Intent intent = newBroadcast("com.nortaza.jw_music.broadcast.STATE_CHANGED");
        intent.putExtra("com.nortaza.jw_music.extra.STATE", state.name());
        intent.putExtra("com.nortaza.jw_music.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
