/*
 * Runs each numbered Audio playlist manager, found by reflection from its number, through its LOAD
 * and EXPAND commands. controller() builds a manager's IntentService with the action, the filename
 * and the maximum age as extras. handle() and expand() run that service on the test thread and
 * return the last recorded broadcast. Each manager's current playlist is read and set through its
 * static getCurrentPlaylist and setCurrentPlaylist, so the tests set it before each step. One test
 * runs an expand on a worker thread against a socket that never replies, in order to cancel the
 * expand while a fetch is pending.
 */
package com.nortaza.jw_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Prefix of the extra keys, the same for every manager, unlike the action prefix, which holds
     * the number.
     */
    private static final String EXTRA = "com.nortaza.jw_music.PlaylistManager.extra.";
    private static final List<String> MANAGERS = Arrays.asList("77255", "77257", "77261", "77277", "77278", "77279",
            "77281", "77282", "77283", "77285", "77287", "77289", "77318", "77320");

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStub() throws Exception {
        Stub.start();
    }

    @Test
    public void everyManagerLoadsExpandsSavesAndReloads() throws Exception {
        for (String number : MANAGERS) {
            String file = "Audio" + number + "_playlist.json";

            // No file has been written yet, so LOAD reports NOT_FOUND. Each assertion's message is
            // the number, so a failure names the manager.
            Intent reply = handle(number, "LOAD", file, 86400000L);
            assertEquals(number, prefix(number) + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
            assertEquals(number, "NOT_FOUND", reply.getStringExtra(EXTRA + "STATUS"));

            // Seeds the manager's playlist with the folder Audio<number>/list, whose id the expand
            // must keep.
            setCurrentPlaylist(number, new PlaylistExpander(app).setFolder("Audio" + number + "/list").build());
            reply = expand(number, file);
            assertEquals(number, prefix(number) + "broadcast.PLAYLIST_SAVED", reply.getAction());
            assertTrue(number, new File(app.getFilesDir(), file).exists());
            Playlist expanded = getCurrentPlaylist(number);
            // Every manager is given the Audio77277 arrays in expandController, so every manager
            // expands to these three tracks.
            assertEquals(Arrays.asList("tone_a.ogg", Stub.URL + "download.ogg", Stub.URL + "stream"), uris(expanded));
            assertEquals("Audio" + number + "/list", expanded.getId());

            // Cleared, so the next LOAD can only get its playlist from the saved file.
            setCurrentPlaylist(number, null);
            reply = handle(number, "LOAD", file, 86400000L);
            assertEquals(number, prefix(number) + "broadcast.PLAYLIST_LOADED", reply.getAction());
            assertEquals(uris(expanded), uris(getCurrentPlaylist(number)));

            // Sleeps 5 ms so that the file is older than the 1 ms maximum age of the next LOAD,
            // which therefore reports STALE.
            Thread.sleep(5);
            reply = handle(number, "LOAD", file, 1L);
            assertEquals(number, "STALE", reply.getStringExtra(EXTRA + "STATUS"));

            // An empty filename makes LOAD end in ERROR with the status ERROR_LOADING.
            reply = handle(number, "LOAD", "", 86400000L);
            assertEquals(number, prefix(number) + "broadcast.ERROR", reply.getAction());
            assertEquals(number, "ERROR_LOADING", reply.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelDuringAnExpandEndsItCancelled() throws Exception {
        // The stub is stopped before a ServerSocket opens on port 8766, and it is started again in
        // finally for the other tests.
        Stub.stop();
        // A server that takes the playlist request and never answers keeps build() fetching.
        try (ServerSocket silent = new ServerSocket(8766)) {
            setCurrentPlaylist("77318", new PlaylistExpander(app).setFolder("Audio77318/list").build());
            IntentServiceController<? extends IntentService> controller = expandController("77318", "x.json");
            // onHandleIntent is reached by reflection with setAccessible and run on a worker
            // thread, which leaves the test thread free to send the cancel.
            Method onHandleIntent = controller.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            Thread worker = new Thread(() -> {
                try {
                    onHandleIntent.invoke(controller.get(), controller.getIntent());
                }
                catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
            worker.start();
            silent.setSoTimeout(20000);
            // accept() returns once the worker's request has arrived, so the cancel is sent while
            // the fetch waits for a reply.
            try (Socket request = silent.accept()) {
                controller.get().onStartCommand(new Intent(prefix("77318") + "action.CANCEL"), 0, 2);
            }
            // Closed too, so that the HTTP client's one retry is refused at once.
            silent.close();
            worker.join(20000);
            Intent reply = lastBroadcast();
            assertEquals(prefix("77318") + "broadcast.ERROR", reply.getAction());
            assertEquals("CANCELLED_EXPANDING", reply.getStringExtra(EXTRA + "STATUS"));
            // A cancelled expand leaves the manager's playlist with no tracks.
            assertEquals(0, getCurrentPlaylist("77318").getTrackCount());
        }
        finally {
            Stub.start();
        }
    }

    @Test
    public void everyManagerEndsAnExpandAfterACancelOrWithoutItsArraysWithOneError() throws Exception {
        for (String number : MANAGERS) {
            setCurrentPlaylist(number, new PlaylistExpander(app).setFolder("Audio" + number + "/list").build());
            IntentServiceController<? extends IntentService> controller = expandController(number, "x.json");
            // The cancel is delivered before handleIntent, so the expand starts already cancelled
            // and must send exactly one error.
            controller.get().onStartCommand(new Intent(prefix(number) + "action.CANCEL"), 0, 2);
            shadowOf(app).clearBroadcastIntents();
            controller.handleIntent();
            assertEquals(number, Arrays.asList("CANCELLED_EXPANDING"), errorStatuses());

            shadowOf(app).clearBroadcastIntents();
            // Without the resource-id extras that expandController adds, EXPAND ends in one
            // ERROR_EXPANDING.
            controller(number, "EXPAND", "x.json", 0).handleIntent();
            assertEquals(number, Arrays.asList("ERROR_EXPANDING"), errorStatuses());
        }
    }

    private Intent expand(String number, String file) throws Exception {
        IntentServiceController<? extends IntentService> controller = expandController(number, file);
        controller.handleIntent();
        return lastBroadcast();
    }

    private IntentServiceController<? extends IntentService> expandController(String number, String file) throws Exception {
        IntentServiceController<? extends IntentService> controller = controller(number, "EXPAND", file, 0);
        Intent intent = controller.getIntent();
        // The same Audio77277 arrays for every manager. SAVE_AFTER_EXPANDING makes a successful
        // expand end with PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio77277_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio77277_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio77277_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio77277_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return controller;
    }

    private Intent handle(String number, String action, String file, long maxAge) throws Exception {
        controller(number, action, file, maxAge).handleIntent();
        return lastBroadcast();
    }

    @SuppressWarnings("unchecked")
    private IntentServiceController<? extends IntentService> controller(String number, String action, String file, long maxAge)
            throws Exception {
        Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(managerName(number));
        Intent intent = new Intent(prefix(number) + "action." + action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return Robolectric.buildIntentService(manager, intent).create();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing was broadcast.
        return sent.get(sent.size() - 1);
    }

    private List<String> errorStatuses() {
        List<String> statuses = new ArrayList<String>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Matches any manager's ERROR action by its suffix.
            if (sent.getAction().endsWith(".PlaylistManager.broadcast.ERROR")) {
                statuses.add(sent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private static String prefix(String number) {
        return "com.nortaza.jw_music.Audio" + number + ".PlaylistManager.";
    }

    private static String managerName(String number) {
        return "com.nortaza.jw_music.Audio" + number + "_PlaylistManager";
    }

    private static void setCurrentPlaylist(String number, Playlist playlist) throws Exception {
        // A static method, invoked with a null receiver.
        Class.forName(managerName(number)).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private static Playlist getCurrentPlaylist(String number) throws Exception {
        return (Playlist) Class.forName(managerName(number)).getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /**
     * Also used by PlaylistExpanderTest; lists getTrackUri for each index, in order.
     */
    static List<String> uris(Playlist playlist) {
        String[] uris = new String[playlist.getTrackCount()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = playlist.getTrackUri(i);
        }
        return Arrays.asList(uris);
    }
}
