/*
 * Host keeps a map from class name to service instance. service() creates each service on first
 * request and returns the same one afterwards, so the AudioService bound in the constructor is
 * also the one that later start commands reach. run() alternates between idling the main looper
 * and delivering the next started-service intent until none remains. runUntil() repeats run() with
 * short sleeps while it waits on background threads.
 */
package com.nortaza.jw_music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Android host's part under Robolectric: it runs the services that the app starts and binds
 * (one instance each, as Android keeps them; an IntentService's intent is handled at once), and
 * gives Robolectric's MediaPlayer its media: three-second tracks that prepare at once. The device
 * has its external storage mounted.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Start ids for non-IntentService starts, increased by one for each delivery.
     */
    private int startId;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A bind to AudioService gets the binder of the instance kept in services, so bound calls
        // and started calls reach one AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class.getName()).onBind(new Intent(app, AudioService.class)));
    }

    Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // Created once for each class name; an unknown name becomes an
                // IllegalArgumentException that carries the name.
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(className, e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Runs the host until the condition holds, for background work such as a fetch (ten seconds
     * at most).
     */
    void runUntil(java.util.function.BooleanSupplier condition) throws Exception {
        // The condition is checked first, so a condition that already holds returns at once.
        // Otherwise each round checks the ten-second deadline, runs the host, then sleeps 20 ms to
        // let background threads progress.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in time");
            }
            run();
        }
    }

    /**
     * Delivers the started services' intents and runs the main looper until both are idle.
     */
    void run() throws Exception {
        Intent intent;
        do {
            // Idling first lets posted work start services before the started-service queue is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                Class<?> target = Class.forName(intent.getComponent().getClassName());
                // An IntentService gets a fresh instance for each intent, while other services are
                // reused and given an increasing start id.
                if (IntentService.class.isAssignableFrom(target)) {
                    Robolectric.buildIntentService(target.asSubclass(IntentService.class), intent).create().handleIntent();
                }
                else {
                    service(target.getName()).onStartCommand(intent, 0, ++startId);
                }
            }
        } while (intent != null);
    }
}
