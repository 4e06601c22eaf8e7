/*
 * Drives the Audio77283 screen through Robolectric with the stub server. It covers playback and
 * seeking, the paused time blinking across recreation, the stream info dialog until OK, and
 * cancelling a lookup from its progress dialog. Each test starts from a new ScreenDriver.
 */
package com.nortaza.jw_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Audio77283 screen on the paths that are its own: its joined helpers and its receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio77283Test {

    private ScreenDriver<Audio77283> driver;

    @BeforeClass
    public static void startStub() throws Exception {
        Stub.start();
    }

    @Before
    public void launch() throws Exception {
        driver = new ScreenDriver<Audio77283>(Audio77283.class);
    }

    @Test
    public void aTappedRowPlaysItsTimeRunsAndTheSeekBarSeeks() throws Exception {
        // Three rows: Tone B at index 1 and the live stream at index 2.
        assertEquals(3, driver.screen.getListView().getAdapter().getCount());
        driver.tapRow(1);
        assertEquals("Tone B", driver.text(R.id.track_title));
        driver.idle(Duration.ofMillis(1500));
        assertEquals("0:01", driver.text(R.id.time_current));

        SeekBar seekBar = (SeekBar) driver.screen.findViewById(R.id.seekbar);
        // 2000 ms sent through the seek bar listener must reach the audio service and show 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        driver.host.run();
        assertEquals(2000, driver.screen.audioService.getCurrentPosition());
        assertEquals("0:02", driver.text(R.id.time_current));
    }

    @Test
    public void thePausedTimeBlinksAlsoAfterRecreationUntilStopped() throws Exception {
        driver.tapRow(0);
        // Pausing hides the time, and 500 ms later it shows again.
        driver.click(R.id.pause);
        assertEquals(View.INVISIBLE, driver.screen.findViewById(R.id.time_current).getVisibility());
        driver.idle(Duration.ofMillis(500));
        assertTrue(driver.shown(R.id.time_current));

        // After recreation the blink is still running, with the time hidden. Stop ends it and
        // resets the time to 0:00.
        driver.recreate();
        assertEquals(View.INVISIBLE, driver.screen.findViewById(R.id.time_current).getVisibility());
        driver.menu(R.id.stop);
        driver.idle(Duration.ofMillis(500));
        assertTrue(driver.shown(R.id.time_current));
        assertEquals("0:00", driver.text(R.id.time_current));
    }

    @Test
    public void streamInfoShowsTheSongFiguresAndDescriptionUntilOk() throws Exception {
        driver.contextItem(2, R.string.audio_context_menu_track_info);
        driver.host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String separator = System.getProperty("line.separator");
        // The title is the row title, two platform line separators, then the stream's current
        // song.
        assertEquals("Live Stream" + separator + separator + "Sample Band - Remote Tone", ScreenDriver.text(info, R.id.title_text));
        assertTrue(ScreenDriver.text(info, R.id.shoutcast_text).contains(driver.screen.getString(R.string.metadata_bitrate, 32)));
        assertEquals("An endless live stream.", ScreenDriver.text(info, R.id.description_text));
        // button1 is the positive button; clicking it must clear showingTrackInfo.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOn(android.R.id.button1);
        driver.host.run();
        assertFalse(driver.screen.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDropsTheLookup() throws Exception {
        driver.contextItem(2, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The running lookup is kept before cancelling, since the screen clears its own reference.
        TrackInfoTask lookup = driver.screen.currentTask;
        // The cancel listener is called directly. It must cancel the task and clear both
        // currentTask and trackInfoItem at once.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        assertTrue(lookup.isCancelled());
        assertNull(driver.screen.currentTask);
        assertNull(driver.screen.trackInfoItem);
        // Once the cancelled lookup finishes, no info dialog may replace the progress dialog.
        driver.host.runUntil(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
