/*
 * Drives the Audio77255 screen through Robolectric the way a user would: tapping rows, pressing
 * buttons and menu items, choosing context items and recreating the activity. Each test gets a
 * fresh ScreenDriver from launch, while the stub server is started once for the class. Assertions
 * read the visible views, toasts, dialogs, started intents and the ringtone settings, and some
 * also check the screen's playlist and audio service directly.
 */
package com.nortaza.jw_music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.SeekBar;

import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The first screen, used as a person would, with the stub server running.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio77255Test {

    /**
     * Replaced before every test, and again inside tests that relaunch the screen.
     */
    private ScreenDriver<Audio77255> driver;

    @BeforeClass
    public static void startStub() throws Exception {
        Stub.start();
    }

    @Before
    public void launch() throws Exception {
        driver = new ScreenDriver<Audio77255>(Audio77255.class);
    }

    @Test
    public void opensWithItsPlaylistRows() {
        // Four rows: index 2 is the remote track and index 3 the live stream, which later tests
        // pick by index.
        assertEquals(4, driver.screen.getListView().getAdapter().getCount());
        assertEquals("Tone A", driver.rowText(0));
        assertEquals("Live Stream", driver.rowText(3));
    }

    @Test
    public void aTappedRowPlaysAndTheButtonsDriveThePlayer() throws Exception {
        driver.tapRow(1);
        assertEquals("Tone B", driver.text(R.id.track_title));
        // While playing, pause is shown in place of play and the seek bar accepts input.
        assertTrue(driver.shown(R.id.pause) && !driver.shown(R.id.play));
        assertTrue(driver.screen.findViewById(R.id.seekbar).isEnabled());
        // After 1.5 s of play the current time reads 0:01, because formatting truncates 1500 ms to
        // 1 whole second; the total reads 0:03.
        driver.idle(Duration.ofMillis(1500));
        assertEquals("0:01", driver.text(R.id.time_current));
        assertEquals("0:03", driver.text(R.id.time_total));

        driver.click(R.id.pause);
        assertTrue(driver.shown(R.id.play));
        driver.click(R.id.play);
        assertTrue(driver.shown(R.id.pause));
        // Next and prev step through rows in list order, from Tone B to Remote Tone and back.
        driver.click(R.id.next);
        assertEquals("Remote Tone", driver.text(R.id.track_title));
        driver.click(R.id.prev);
        assertEquals("Tone B", driver.text(R.id.track_title));

        // Stop clears the title and brings back the play button.
        driver.menu(R.id.stop);
        assertEquals("", driver.text(R.id.track_title));
        assertTrue(driver.shown(R.id.play));
    }

    @Test
    public void theSeekBarSeeks() throws Exception {
        driver.tapRow(0);
        SeekBar seekBar = (SeekBar) driver.screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would. It then
        // checks both the service position and the label: 2000 ms reads 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        driver.host.run();
        assertEquals(2000, driver.screen.audioService.getCurrentPosition());
        assertEquals("0:02", driver.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndAreKeptAcrossRecreation() throws Exception {
        List<String> arrays = Arrays.asList(driver.screen.getResources().getStringArray(R.array.Audio77255_track_titles));
        // Turning shuffle on reorders the playlist.
        driver.click(R.id.indicator_shuffle_box);
        // Shuffled again until the order differs (a shuffle may keep it by chance).
        for (int i = 0; i < 10 && titles(driver.screen.playlist).equals(arrays); i++) {
            // Two clicks turn shuffle off and on again for a fresh order, for at most ten rounds.
            driver.click(R.id.indicator_shuffle_box);
            driver.click(R.id.indicator_shuffle_box);
        }
        // The shown rows must follow the shuffled playlist, not the resource arrays.
        assertEquals(titles(driver.screen.playlist), rows());
        assertEquals(driver.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, driver.indicator(R.id.indicator_shuffle));
        // Repeat moves on with each click: first the current song, then all songs.
        driver.click(R.id.indicator_repeat_box);
        assertEquals(driver.screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        driver.click(R.id.indicator_repeat_box);
        assertEquals(driver.screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_all, driver.indicator(R.id.indicator_repeat));

        // Recreation must restore both indicators and the playlist's repeat mode, not only the
        // drawables.
        driver.recreate();
        assertEquals(R.drawable.ic_indicator_shuffle_on, driver.indicator(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, driver.indicator(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, driver.screen.playlist.getRepeatMode());

        // A new launch, until the kept shuffle gives an order other than the arrays'.
        driver = new ScreenDriver<Audio77255>(Audio77255.class);
        for (int i = 0; i < 10 && titles(driver.screen.playlist).equals(arrays); i++) {
            driver = new ScreenDriver<Audio77255>(Audio77255.class);
        }
        // Passes only if some launch within the ten gave an order other than the arrays'.
        assertNotEquals(arrays, titles(driver.screen.playlist));
        assertEquals(titles(driver.screen.playlist), rows());
    }

    @Test
    public void aRemoteTrackBecomesTheNotificationSoundWithTheServersBytes() throws Exception {
        // Row 2 is the remote track, so the saved notification sound should hold the stub server's
        // download.
        driver.contextItem(2, R.string.audio_context_menu_notification_sound);
        driver.host.run();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(driver.screen, RingtoneManager.TYPE_NOTIFICATION);
        // The notification URI is looked up in the media store for its file path, and that file's
        // bytes must equal stubs/files/download.ogg exactly; try-with-resources closes the cursor.
        try (Cursor entry = driver.screen.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/download.ogg")), Files.readAllBytes(Paths.get(entry.getString(0))));
        }
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
        // With a track playing, the share menu item sends the playing title. The context item
        // shares the chosen row and, for a remote track, appends its URL.
        driver.tapRow(0);
        driver.menu(R.id.share);
        Intent sent = shadowOf(driver.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));

        driver.contextItem(2, R.string.audio_context_menu_share);
        sent = shadowOf(driver.screen).getNextStartedActivity();
        assertEquals("Listening to Remote Tone " + Stub.URL + "download.ogg", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsProgressThenTheStreamFigures() throws Exception {
        // Row 3 is the live stream: a progress dialog shows first, and the loop waits until
        // another dialog has replaced it.
        driver.contextItem(3, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        driver.host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(ScreenDriver.text(info.getWindow().getDecorView(), R.id.title_text).startsWith("Live Stream"));
        // The stub reports a bitrate of 32, formatted with the same resource string the screen
        // uses.
        assertTrue(ScreenDriver.text(info.getWindow().getDecorView(), R.id.shoutcast_text)
                .contains(driver.screen.getString(R.string.metadata_bitrate, 32)));
    }

    @Test
    public void trackInfoOfAnAssetAndItsDialogComeBackAfterRecreation() throws Exception {
        // Row 0 is an asset track; its title and description come from the playlist item.
        driver.contextItem(0, R.string.audio_context_menu_track_info);
        driver.host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Tone A", ScreenDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals("A 440 Hz tone.",
                ScreenDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.description_text));

        driver.recreate();
        // Android shows a managed dialog again after recreation (Robolectric does not); the
        // screen's restored state fills it.
        driver.screen.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", ScreenDriver.text(restored.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A 440 Hz tone.", ScreenDriver.text(restored.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void soundsGoToSetRingtoneServiceExceptTheLiveStream() throws Exception {
        // An asset track can become the notification sound.
        driver.contextItem(0, R.string.audio_context_menu_notification_sound);
        driver.host.run();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(driver.screen, RingtoneManager.TYPE_NOTIFICATION) != null);

        // The live stream is refused with a toast naming the alarm sound.
        driver.contextItem(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(driver.screen.getString(R.string.unable_to_set_live_stream, driver.screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutOpensTheAboutDialogAndHomeLeaves() throws Exception {
        // The About title is built from the app name.
        driver.menu(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(driver.screen.getString(R.string.about_dialog_title, driver.screen.getString(R.string.app_name)),
                shadowOf(about).getTitle().toString());

        // The action bar's home item finishes the screen.
        driver.menu(android.R.id.home);
        assertTrue(driver.screen.isFinishing());
    }

    /**
     * Reads the texts of the list's child views, so only rows that are currently laid out are
     * included.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < driver.screen.getListView().getChildCount(); i++) {
            rows.add(driver.rowText(i));
        }
        return rows;
    }

    /**
     * Titles in the playlist's current order, compared against the resource arrays and the shown
     * rows.
     */
    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<String>();
        for (AudioItem item : playlist.getTracks()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void theListPositionComesBackAfterRecreation() throws Exception {
        driver.screen.getListView().setSelectionFromTop(2, 0);
        driver.idle(Duration.ZERO);
        driver.recreate();
        // The first visible row after recreation must be row 2 again.
        assertEquals(2, driver.screen.getListView().getFirstVisiblePosition());
    }
}
