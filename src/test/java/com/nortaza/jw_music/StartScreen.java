/*
 * Starts the stub server unless its port is taken, then resolves the named screen through the
 * package manager, so only activities that answer the launcher intent are accepted. It then
 * launches that screen with ScreenDriver. describe renders the title, every adapter row and the
 * player controls as text. save draws the decor view into a native-graphics bitmap and writes it
 * as PNG. The fixed qualifiers give the same 360 by 640 dp window on every run.
 */
package com.nortaza.jw_music;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, for a person at the command line: launches one screen as Android does, through
 * the manifest's launcher intent (created, started, resumed), with the host's part done by Host and
 * the stub server running, then prints what the screen shows and saves a picture of it in
 * target/SCREEN.png. Run: mvn -q test -Dtest=StartScreen [-Dscreen=Audio77277]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreen {

    @Test
    public void start() throws Exception {
        try {
            // A BindException on port 8766 is taken to mean a stub already runs, e.g. one started
            // by hand with java stubs/StreamServer.java, and the screen then talks to that one.
            Stub.start();
        }
        catch (BindException runningAlready) {
            System.out.println("The stub server runs already.");
        }
        String screen = System.getProperty("screen", "Audio77255");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.nortaza.jw_music." + screen);
        // resolveActivity gives null when the manifest has no launcher filter for that class, e.g.
        // a mistyped -Dscreen, so the error names the screen instead of failing later.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        if (found == null) {
            throw new IllegalArgumentException(screen + " is not a launcher screen of the manifest");
        }
        // asSubclass throws ClassCastException unless the resolved activity is a
        // SherlockListActivity, which the driver needs for its list and action bar.
        ScreenDriver<?> driver = new ScreenDriver<>(Class.forName(found.activityInfo.name).asSubclass(SherlockListActivity.class));
        System.out.println(describe(driver));
        save(driver.screen, new File("target", screen + ".png"));
    }

    static String describe(ScreenDriver<?> driver) {
        SherlockListActivity activity = driver.screen;
        StringBuilder out = new StringBuilder();
        out.append("Screen: ").append(activity.getClass().getSimpleName()).append("  Title: ")
                .append(activity.getSupportActionBar().getTitle()).append('\n');
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so every item is
            // printed, not only those that fit in the window.
            View row = list.getAdapter().getView(i, null, list);
            Typeface title = ((TextView) row.findViewById(android.R.id.text1)).getTypeface();
            // A row whose title typeface is bold gets " > ", and the others get three spaces, so
            // the titles stay aligned.
            out.append(title != null && title.isBold() ? " > " : "   ").append(ScreenDriver.text(row, android.R.id.text1))
                    .append(" - ").append(ScreenDriver.text(row, android.R.id.text2)).append('\n');
        }
        out.append("Now: ").append(driver.text(R.id.track_title)).append('\n')
                .append("[").append(driver.shown(R.id.play) ? "Play" : "Pause").append("]  seek bar ")
                .append(activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled").append("  ")
                .append(driver.text(R.id.time_current)).append(" / ").append(driver.text(R.id.time_total)).append('\n')
                .append("Shuffle: ").append(activity.getResources().getResourceEntryName(driver.indicator(R.id.indicator_shuffle)))
                .append("  Repeat: ").append(activity.getResources().getResourceEntryName(driver.indicator(R.id.indicator_repeat)))
                .append('\n');
        return out.toString();
    }

    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
