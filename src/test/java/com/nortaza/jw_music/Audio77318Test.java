/*
 * Drives the Audio77318 screen through a ScreenDriver under Robolectric. It checks the playlist
 * manager's broadcasts, the list rows, the refresh spinner, the blinking time and the track-info
 * dialog. Stub.start() runs once for the class, and launch() builds a new driver for each test.
 * managerBroadcasts() reads the application's recorded broadcasts and then clears them, so each
 * call returns only what was sent since the last call or clear. The tests rely on this to compare
 * each step's sequence on its own.
 */
package com.nortaza.jw_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screen of the expandable playlist (a remote .pls), used as a person would, with the stub
 * server running: where its paths differ from the first screen's.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio77318Test {

    /**
     * Common action prefix of the manager's broadcasts; managerBroadcasts() strips it, so
     * assertions compare short names such as PLAYLIST_SAVED.
     */
    private static final String BROADCAST = "com.nortaza.jw_music.Audio77318.PlaylistManager.broadcast.";

    private ScreenDriver<Audio77318> driver;

    @BeforeClass
    public static void startStub() throws Exception {
        Stub.start();
    }

    @Before
    public void launch() throws Exception {
        driver = new ScreenDriver<Audio77318>(Audio77318.class);
    }

    /**
     * Keeps the recorded actions that start with BROADCAST, in the order sent, cut to their
     * suffix: the action BROADCAST + "PLAYLIST_LOADED" yields "PLAYLIST_LOADED". It then clears
     * the recorded list, so the next call starts fresh.
     */
    private List<String> managerBroadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(driver.host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(BROADCAST)) {
                actions.add(intent.getAction().substring(BROADCAST.length()));
            }
        }
        shadowOf(driver.host.app).clearBroadcastIntents();
        return actions;
    }

    /**
     * An indeterminate progress bar is shown in the view tree: the refresh spinner.
     */
    private static boolean spinning(View view) {
        // isShown also needs every ancestor to be visible, so a spinner inside a hidden parent
        // does not count.
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() && view.isShown()) {
            return true;
        }
        // The loop condition is also the type check: a plain View has no children, so the
        // recursion ends there. The search is depth-first and returns on the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinning(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theFirstStartExpandsAndSavesARestartLoadsTheSavedFile() throws Exception {
        // On a first start no saved file exists, so the manager reports not loaded, then expands,
        // then saves. The three rows are the expanded tracks.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts().toString());
        assertEquals(3, driver.screen.getListView().getAdapter().getCount());
        assertEquals("Remote Tone", driver.rowText(1));
        assertTrue(driver.screen.getFileStreamPath("Audio77318_playlist.json").exists());

        // After recreation the saved file is loaded rather than expanded again, between two saves,
        // and the rows still come from the expanded tracks.
        driver.recreate();
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", managerBroadcasts().toString());
        assertEquals("Live Stream", driver.rowText(2));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void refreshShowsTheSpinnerWhileItExpandsAgain() throws Exception {
        // Drops the broadcasts from the screen's start, so only the refresh's broadcasts are
        // compared below.
        shadowOf(driver.host.app).clearBroadcastIntents();
        shadowOf(driver.screen).clickMenuItem(R.id.refresh);
        // Checked before the host runs, so the spinner must show as soon as the menu item is
        // clicked, before any started service is handled.
        assertTrue(spinning(driver.screen.getWindow().getDecorView()));
        driver.host.run();
        assertFalse(spinning(driver.screen.getWindow().getDecorView()));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts().toString());
        assertEquals(3, driver.screen.getListView().getAdapter().getCount());
    }

    @Test
    public void aPauseBlinksTheTimeAndPlayingShowsItSteadily() throws Exception {
        driver.tapRow(0);
        driver.click(R.id.pause);
        // Right after the pause the current time is hidden, and 500 ms later it shows again: the
        // blink.
        assertFalse(driver.shown(R.id.time_current));
        driver.idle(Duration.ofMillis(500));
        assertTrue(driver.shown(R.id.time_current));

        // While playing, the time is still shown after the same 500 ms, and the pause button is
        // back.
        driver.click(R.id.play);
        driver.idle(Duration.ofMillis(500));
        assertTrue(driver.shown(R.id.time_current));
        assertTrue(driver.shown(R.id.pause));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsDescription() throws Exception {
        driver.contextItem(0, R.string.audio_context_menu_track_info);
        // Waits until the latest dialog is no longer the progress dialog, so the dialog read below
        // is the info dialog itself.
        driver.host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("A 440 Hz tone.",
                ScreenDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void assetInfoAskedForBeforeARecreationShowsWhileThePlaylistLoads() throws Exception {
        driver.recreateWhileInfoLoads(0, 3);
        assertEquals("A 440 Hz tone.",
                ScreenDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.description_text));
    }
}
