/*
 * Drives the Audio77277 screen, whose playlist comes from expanding a remote playlist, through
 * Robolectric with the stub server. The tests cover the first expansion and its save, and a later
 * launch loading the saved file with the saved modes. They also cover refresh, playback with
 * blinking time, cancellable stream lookups and asset info surviving recreation. PlaylistManager
 * broadcasts are read back through managerBroadcasts to tell expanding from loading.
 */
package com.nortaza.jw_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Audio77277 screen, whose playlist is expandable (a remote .m3u), used as a person would with
 * the stub server running: the paths that are its own.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio77277Test {

    private ScreenDriver<Audio77277> driver;

    @BeforeClass
    public static void startStub() throws Exception {
        Stub.start();
    }

    @Before
    public void launch() throws Exception {
        driver = new ScreenDriver<Audio77277>(Audio77277.class);
    }

    @Test
    public void opensByExpandingItsPlaylistThenFromTheSavedFileWithTheSavedModes() throws Exception {
        // The expanded playlist gives three rows: the remote tone at index 1 and the live stream
        // at index 2.
        assertEquals(3, driver.screen.getListView().getAdapter().getCount());
        assertEquals("Remote Tone", driver.rowText(1));
        assertEquals("Live Stream", driver.rowText(2));
        // The first launch expands the playlist and leaves the saved file behind.
        assertTrue(managerBroadcasts().contains("PLAYLIST_EXPANDED"));
        assertTrue(new File(driver.host.app.getFilesDir(), "Audio77277_playlist.json").exists());
        // One click sets repeat to the current track, which the relaunch below must restore.
        driver.click(R.id.indicator_repeat_box);

        // Clearing earlier broadcasts leaves only the relaunch's own for the checks below.
        shadowOf(driver.host.app).clearBroadcastIntents();
        driver = new ScreenDriver<Audio77277>(Audio77277.class);
        // The relaunch loads the saved file first and never expands.
        assertEquals("PLAYLIST_LOADED", managerBroadcasts().get(0));
        assertFalse(managerBroadcasts().contains("PLAYLIST_EXPANDED"));
        assertEquals("Live Stream", driver.rowText(2));
        assertEquals(RepeatMode.ONE_TRACK, driver.screen.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, driver.indicator(R.id.indicator_repeat));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void refreshReExpandsUnderTheSpinnerThenSaves() throws Exception {
        shadowOf(driver.host.app).clearBroadcastIntents();
        shadowOf(driver.screen).clickMenuItem(R.id.refresh);
        // While expanding, the refresh item shows the spinner layout in place of its title.
        assertTrue(driver.screen.findViewById(R.id.refresh) instanceof FrameLayout);
        driver.host.run();
        // After the run the plain title is back, and both an expansion and a save were broadcast.
        assertTrue(driver.screen.findViewById(R.id.refresh) instanceof TextView);
        assertTrue(managerBroadcasts().containsAll(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED")));
        assertEquals("Remote Tone", driver.rowText(1));
    }

    @Test
    public void anExpandedRowPlaysSeeksAndItsTimeBlinksWhilePaused() throws Exception {
        // Index 1 is an expanded row, the remote tone.
        driver.tapRow(1);
        assertEquals("Remote Tone", driver.text(R.id.track_title));
        driver.idle(Duration.ofMillis(1500));
        assertEquals("0:01", driver.text(R.id.time_current));
        SeekBar seekBar = (SeekBar) driver.screen.findViewById(R.id.seekbar);
        // Seeking to 2500 ms shows 0:02, since the time is cut to whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        assertEquals("0:02", driver.text(R.id.time_current));

        driver.click(R.id.pause);
        View time = driver.screen.findViewById(R.id.time_current);
        // Pausing hides the time at once, and it reappears 500 ms later.
        assertEquals(View.INVISIBLE, time.getVisibility());
        driver.idle(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void streamInfoCanBeCancelledOrShowsTheListenerFiguresAndDescription() throws Exception {
        // Lookups are collected instead of run, so the test decides when each one runs relative to
        // the cancel.
        List<Runnable> lookups = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        driver.contextItem(2, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress is cancelled before the first lookup runs. Running it afterwards must show
        // no info dialog, so the closed progress stays the latest dialog.
        progress.cancel();
        driver.host.run();
        lookups.get(0).run();
        driver.host.run();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());

        // A second request runs its lookup normally and must fill the title, the bitrate and the
        // item's description.
        driver.contextItem(2, R.string.audio_context_menu_track_info);
        lookups.get(1).run();
        driver.host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ScreenDriver.text(info, R.id.title_text).startsWith("Live Stream"));
        assertTrue(ScreenDriver.text(info, R.id.shoutcast_text).contains(driver.screen.getString(R.string.metadata_bitrate, 32)));
        assertEquals("From the remote M3U playlist.", ScreenDriver.text(info, R.id.description_text));
    }

    @Test
    public void assetInfoFillsTheDialogAlsoAfterRecreation() throws Exception {
        // Row 0 is an asset; its info dialog must come back filled after recreation.
        driver.contextItem(0, R.string.audio_context_menu_track_info);
        driver.host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Tone A", ScreenDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));

        driver.recreate();
        // Android shows a managed dialog again after recreation (Robolectric does not); the
        // screen's restored state fills it.
        driver.screen.showDialog(2);
        View restored = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone A", ScreenDriver.text(restored, R.id.title_text));
        assertEquals("A 440 Hz tone.", ScreenDriver.text(restored, R.id.description_text));
    }

    @Test
    public void assetInfoAskedForBeforeARecreationShowsWhileThePlaylistLoads() throws Exception {
        // Info for row 0 is asked for before a recreation; the dialog must still show the asset's
        // title and description.
        driver.recreateWhileInfoLoads(0, 3);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone A", ScreenDriver.text(info, R.id.title_text));
        assertEquals("A 440 Hz tone.", ScreenDriver.text(info, R.id.description_text));
    }

    /**
     * Collects PlaylistManager broadcast actions in the order sent and drops the 58-character
     * prefix, so "...broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED"; other broadcasts are
     * ignored.
     */
    private List<String> managerBroadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent sent : shadowOf(driver.host.app).getBroadcastIntents()) {
            if (sent.getAction().startsWith("com.nortaza.jw_music.Audio77277.PlaylistManager.broadcast.")) {
                actions.add(sent.getAction().substring(58));
            }
        }
        return actions;
    }
}
