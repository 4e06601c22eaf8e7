/*
 * Static hooks that each screen calls from its matching lifecycle callback and from back presses.
 * Every body is empty, so calling them in any order, or not at all, changes nothing.
 */
package com.nortaza.jw_music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad and analytics hooks that the screens call at each step of their life (not
 * rebuilt: an ad service is outside this app). It does nothing.
 */
public final class ActivityLifecycleHelper {

    static void onCreate(Activity activity, LinearLayout contentLayout) {
    }

    static void onStart(Activity activity) {
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }
}
