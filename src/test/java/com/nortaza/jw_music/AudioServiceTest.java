/*
 * Tests AudioService's play, pause, next, previous and completion handling on a three-track
 * playlist: an asset, a file and a stream. bindWithThreeTracks binds a new service for each test
 * and makes every media source report a length of one second. send() clears the recorded
 * broadcasts, starts the service with an action and a track index, then idles the main looper. As
 * a result, states() and extras() return only what that one command caused. finishTrack() advances
 * the looper clock by one track length to trigger completion.
 */
package com.nortaza.jw_music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String FILE = "/sdcard/Music/tone_b.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindWithThreeTracks() {
        // Every source reports a 1000 ms duration and no preparation delay, matching the 1000 ms
        // that finishTrack() idles for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        Intent start = new Intent("com.nortaza.jw_music.audio.action.START", null, app, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The binder returns the service instance, which the tests then call directly.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).getService();
        playlist = new Playlist("Audio77255/playlist_510289_544672_77255", "Tones", new HashMap<String, String>(), Arrays.asList(
                new AudioItem("tone_a.ogg", "Tone A", "", TrackType.ASSET, null, null, null),
                new AudioItem(FILE, "Tone B", "", TrackType.FILE, null, null, null),
                new AudioItem(Stub.URL + "stream", "Live", "", TrackType.STREAM, null, null, null)), null);
        service.setPlaylist(playlist);
        service.notifyPlaylistChanged();
    }

    @Test
    public void playPauseNextAndPreviousFollowTheCommands() {
        // Index 1 is the FILE item, so "Tone B" becomes the now-playing text.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone B", extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").get(0));
        assertEquals(PlaybackState.Playing, playlist.getPlaybackState());

        send(service.getPauseAction(), 0);
        assertEquals(Arrays.asList("Paused"), states());
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), states());

        // Next from index 1 reaches 2, the STREAM item. Next again wraps to 0, and previous from 0
        // wraps back to 2.
        send(service.getNextAction(), 0);
        assertEquals(2, playlist.getCurrentTrackIndex());
        assertEquals(true, service.isStreaming());
        send(service.getNextAction(), 0);
        assertEquals(0, playlist.getCurrentTrackIndex());
        send(service.getPreviousAction(), 0);
        assertEquals(2, playlist.getCurrentTrackIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // With ALL_TRACKS, finishing the last track (index 2) wraps to index 0 and starts it.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentTrackIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // ONE_TRACK keeps index 0 and prepares the same track again.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentTrackIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // With repeat OFF, finishing the last track stops playback, sets the current index to -1
        // and shows the no-track text.
        service.setRepeatMode(RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(-1, playlist.getCurrentTrackIndex());
        assertEquals("Stopped", states().get(0));
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void aSourceThatFailsBroadcastsAnError() {
        // The FILE source throws when used, so playing index 1 goes Preparing then Stopped, and
        // the error message is the exception's toString.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE), new IOException("unreadable"));
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertEquals("java.io.IOException: unreadable", extras("ERROR", "ERROR_MESSAGE").get(0));
    }

    private void send(String action, int index) {
        shadowOf(app).clearBroadcastIntents();
        // Called on the bound instance rather than through startService, so the command has run
        // before the looper idles.
        service.onStartCommand(new Intent(action).putExtra("com.nortaza.jw_music.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        shadowOf(app).clearBroadcastIntents();
        // Advances the main looper clock by one track length so the shadow player reaches
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private List<String> states() {
        return extras("STATE_CHANGED", "STATE");
    }

    /**
     * Returns the string extra of each recorded broadcast with the given action, in the order
     * sent.
     */
    private List<String> extras(String broadcast, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.nortaza.jw_music.broadcast." + broadcast)) {
                values.add(intent.getStringExtra("com.nortaza.jw_music.extra." + extra));
            }
        }
        return values;
    }
}
