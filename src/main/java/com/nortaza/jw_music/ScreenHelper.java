/*
 * On larger screens the window is left unchanged, so the status bar stays visible.
 */
package com.nortaza.jw_music;

import android.app.Activity;
import android.view.WindowManager;

public final class ScreenHelper {

    /**
     * On a small screen the status bar is hidden, to leave room for the list and the controls.
     */
    static void setup(Activity activity) {
        if (ScreenUtils.isSmallScreen(activity)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
