/*
 * Drives one SherlockListActivity through a Robolectric ActivityController and keeps screen
 * pointed at the activity instance that is current. Every user step (launch, recreate, tap, click,
 * menu) is followed by host.run(), so the host's part is done before the test reads any view.
 * contextItem alone leaves that run to its caller. The readers look views up in screen, so they
 * only see the new instance after a recreate has refreshed it.
 */
package com.nortaza.jw_music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Uses a screen as a person would: launches it from the manifest's launcher intent with the
 * host's part done by Host, taps rows, buttons and menu items, and reads what it shows.
 */
final class ScreenDriver<A extends SherlockListActivity> {

    /**
     * Field initialisers run before the constructor body, so host.app already exists when the
     * launcher intent is built from it.
     */
    final Host host = new Host();
    private final ActivityController<A> controller;
    A screen;

    ScreenDriver(Class<A> screenClass) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, screenClass);
        controller = Robolectric.buildActivity(screenClass, launcher).setup();
        screen = controller.get();
        host.run();
    }

    void recreate() throws Exception {
        controller.recreate();
        // recreate replaces the activity instance; without re-reading it here, later reads and
        // taps would reach the destroyed one.
        screen = controller.get();
        host.run();
    }

    /**
     * Asks for the row's track info and recreates the screen while the lookup still runs. As
     * Android does, the progress dialog is shown again before the host has run (so while the
     * playlist manager has not yet answered); then the host runs.
     */
    void recreateWhileInfoLoads(int position, int progressDialog) throws Exception {
        // An executor that drops every task keeps the info lookup's AsyncTask from ever running,
        // so the request is still pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        contextItem(position, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        screen.showDialog(progressDialog);
        host.run();
    }

    void tapRow(int position) throws Exception {
        ListView list = screen.getListView();
        // position serves as both child index and row id; getChildAt counts visible children only,
        // so this matches the adapter position only while the first row is on screen.
        list.performItemClick(list.getChildAt(position), position, position);
        host.run();
    }

    /**
     * Long-presses the row and picks the context menu's item with that title; the host is not run.
     */
    void contextItem(int position, int title) {
        // The long press must be handled, which here opens the context menu as the latest
        // AlertDialog that the loop below searches.
        assertTrue(screen.getListView().getChildAt(position).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Items are matched by title text against the string resource, and the first match wins;
        // if none matches, the test fails with an AssertionError.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getListView().getAdapter().getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("No context menu item " + screen.getString(title));
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    void idle(Duration duration) {
        // Only advances the main looper's clock and runs what falls due within the duration; the
        // host is not run.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    String rowText(int position) {
        return text(screen.getListView().getChildAt(position), android.R.id.text1);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    int indicator(int id) {
        // Gives the resource id that Robolectric recorded for the drawable, so indicator states
        // are compared by resource rather than by pixels.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
