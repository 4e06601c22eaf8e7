package com.nortaza.jw_music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        Stub.start();
        Host host = new Host();
        String screen = System.getProperty("screen", "Audio77255");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.setClassName(host.app, "com.nortaza.jw_music." + screen);
        ResolveInfo found = host.app.getPackageManager().resolveActivity(launcher, 0);
        if (found == null) {
            throw new IllegalArgumentException(screen + " is not a launcher screen of the manifest");
        }
        Activity activity = Robolectric.buildActivity(Class.forName(found.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        host.run();
        System.out.println(describe((SherlockListActivity) activity));
        save(activity, new File("target", screen + ".png"));
    }

    static String describe(SherlockListActivity activity) {
        StringBuilder out = new StringBuilder();
        out.append("Screen: ").append(activity.getClass().getSimpleName()).append("  Title: ")
                .append(activity.getSupportActionBar().getTitle()).append('\n');
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            Typeface title = ((TextView) row.findViewById(android.R.id.text1)).getTypeface();
            out.append(title != null && title.isBold() ? " > " : "   ")
                    .append(text(row, android.R.id.text1)).append(" - ").append(text(row, android.R.id.text2)).append('\n');
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        out.append("Now: ").append(text(activity.getWindow().getDecorView(), R.id.track_title)).append('\n')
                .append("[").append(shown(activity, R.id.play) ? "Play" : "Pause").append("]  seek bar ")
                .append(seekBar.isEnabled() ? "enabled" : "disabled").append("  ")
                .append(text(activity.getWindow().getDecorView(), R.id.time_current)).append(" / ")
                .append(text(activity.getWindow().getDecorView(), R.id.time_total)).append('\n')
                .append("Shuffle: ").append(drawable(activity, R.id.indicator_shuffle))
                .append("  Repeat: ").append(drawable(activity, R.id.indicator_repeat)).append('\n');
        return out.toString();
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String drawable(Activity activity, int id) {
        int res = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
        return activity.getResources().getResourceEntryName(res);
    }

    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
