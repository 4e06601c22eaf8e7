package com.nortaza.jw_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The first screen, used as a person would: launched from the manifest's launcher intent, with the
 * host's part done by Host and the stub server running.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio77255Test {

    private Host host;
    private ActivityController<Audio77255> controller;
    private Audio77255 screen;

    @BeforeClass
    public static void startStub() throws Exception {
        Stub.start();
    }

    @Before
    public void launch() throws Exception {
        host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Audio77255.class);
        controller = Robolectric.buildActivity(Audio77255.class, launcher).setup();
        screen = controller.get();
        host.run();
    }

    @Test
    public void opensWithItsPlaylistRows() {
        ListView list = screen.getListView();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Tone A", text(list.getChildAt(0), android.R.id.text1));
        assertEquals("Live Stream", text(list.getChildAt(3), android.R.id.text1));
    }

    @Test
    public void aTappedRowPlaysAndTheButtonsDriveThePlayer() throws Exception {
        tapRow(1);
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        idle(Duration.ofMillis(1500));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertEquals("Remote Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone B", text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theSeekBarSeeks() throws Exception {
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, screen.audioService.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndAreKeptAcrossRecreation() throws Exception {
        click(R.id.indicator_shuffle_box);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));

        recreate();
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(2, R.string.audio_context_menu_share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote Tone " + Stub.URL + "download.ogg", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsProgressThenTheStreamFigures() throws Exception {
        contextItem(3, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith("Live Stream"));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(screen.getString(R.string.metadata_bitrate, 32)));
    }

    @Test
    public void trackInfoOfAnAssetAndItsDialogComeBackAfterRecreation() throws Exception {
        contextItem(0, R.string.audio_context_menu_track_info);
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Tone A", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals("A 440 Hz tone.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());

        recreate();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Tone A", ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void soundsGoToSetRingtoneServiceExceptTheLiveStream() throws Exception {
        contextItem(0, R.string.audio_context_menu_notification_sound);
        host.run();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);

        contextItem(3, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutOpensTheAboutDialogAndHomeLeaves() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(screen.getString(R.string.about_dialog_title, screen.getString(R.string.app_name)),
                shadowOf(about).getTitle().toString());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void theListPositionComesBackAfterRecreation() throws Exception {
        screen.getListView().setSelectionFromTop(2, 0);
        idle(Duration.ZERO);
        recreate();
        assertEquals(2, screen.getListView().getFirstVisiblePosition());
    }

    private void recreate() throws Exception {
        controller.recreate();
        screen = controller.get();
        host.run();
    }

    private void tapRow(int position) throws Exception {
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        host.run();
    }

    private void contextItem(int position, int title) throws Exception {
        ListView list = screen.getListView();
        assertTrue(list.getChildAt(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getListView().getAdapter().getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("No context menu item " + screen.getString(title));
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int indicator(int id) {
        return shadowOf(((android.widget.ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
