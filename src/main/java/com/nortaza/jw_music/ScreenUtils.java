/*
 * Decides whether the device screen counts as small by reading its pixel height and comparing it
 * with a fixed limit; for an Activity the height comes from its window's default display,
 * otherwise from the context's resources.
 */
package com.nortaza.jw_music;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    public static boolean isSmallScreen(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (context != null) {
            if (context instanceof Activity) {
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            } else {
                Resources resources = context.getResources();
                // If resources is null, this fresh, unfilled metrics object stays in place and its
                // height is what gets compared.
                displayMetrics = new DisplayMetrics();
                if (resources != null) {
                    displayMetrics = resources.getDisplayMetrics();
                }
            }
        }

        int screenHeight = 0;
        // Screens at most this many pixels tall count as small
        int maxSmallHeight = 500;
        if (context != null && displayMetrics != null) {
            screenHeight = displayMetrics.heightPixels;
        } else {
            // A null context is never treated as small.
            return false;
        }
        // For example, a height of 480 pixels returns true, while 800 returns false.
        if (screenHeight > maxSmallHeight) {
            return false;
        } else {
            return true;
        }
    }
}
