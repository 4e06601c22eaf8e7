/*
 * Static helper that keeps one application Context and asks ConnectivityManager for the active
 * network on every call. It reports connected, connected or connecting, or connected over Wi-Fi,
 * and caches nothing between calls.
 */
package com.nortaza.jw_music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, for callers that have no Context at hand. AudioCacheService sets
 * the application context it reads when the service is created.
 */
final class ConnectivityChecker {

    /**
     * Stays null until setContext runs; every query dereferences it, so setContext must come
     * first.
     */
    private static Context context;

    private ConnectivityChecker() {
    }

    static void setContext(Context c) {
        // The application context is kept rather than the caller's, so this static field does not
        // hold on to an activity or service.
        context = c.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * A network is up and carries data.
     */
    static boolean isConnected() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    /**
     * A network is up or coming up.
     */
    static boolean isOnline() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnectedOrConnecting();
    }

    static boolean isOnWifi() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
