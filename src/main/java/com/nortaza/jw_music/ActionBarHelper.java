/*
 * Static helpers that each screen calls to set up its action bar and to handle the options items
 * every screen has. A screen takes an index from getThemeIndex and passes it to applyTheme, which
 * turns the title on and sets it to the app name. It then routes each options selection through
 * handleMenuItem and acts on an item itself only when that call returns false.
 */
package com.nortaza.jw_music;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' action bar: its theme (one theme, index 0: the manifest's Theme.Sherlock), the
 * home button, the title, and the options items every screen has: home/up, which leaves the
 * screen, and About, which shows dialog 0 (built by onCreateDialog with AboutDialogFactory).
 */
public final class ActionBarHelper {

    private static final int DIALOG_ABOUT = 0;

    /**
     * Every caller gets 0, and getAppName ignores the index, so the value changes nothing
     * downstream.
     */
    static int getThemeIndex(Context context) {
        return 0;
    }

    /**
     * The home button takes taps only when it also shows the up caret. useLogo only chooses
     * between the logo and the icon.
     */
    static void configureHomeButton(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setHomeButtonEnabled(homeAsUp);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeIndex) {
        updateTheme(actionBar, themeIndex);
    }

    /**
     * Shows the title in the theme's action bar.
     */
    static void updateTheme(ActionBar actionBar, int themeIndex) {
        actionBar.setDisplayShowTitleEnabled(true);
        // The name is read through the bar's themed context, and it is always the app_name string
        // whatever the index.
        actionBar.setTitle(getAppName(actionBar.getThemedContext(), themeIndex));
    }

    static String getAppName(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }

    /**
     * True when the item was home/up or About.
     */
    @SuppressWarnings("deprecation")
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Finishing the activity returns to whatever screen is below it, the same as back,
            // without looking up a parent.
            activity.finish();
            return true;
        case R.id.about:
            activity.showDialog(DIALOG_ABOUT);
            return true;
        default:
            return false;
        }
    }

    /**
     * The parent activity named in the manifest, or null.
     */
    static String getParentActivityName(Activity activity) {
        try {
            // Flag 0 asks for no extra metadata. A component that cannot be found yields null
            // through the catch below.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).parentActivityName;
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
