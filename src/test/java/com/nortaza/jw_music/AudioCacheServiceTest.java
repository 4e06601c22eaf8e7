/*
 * Exercises AudioCacheService's download, delete, error, cancel and save/load commands under
 * Robolectric against the stub server. Each command is an intent whose action is CACHE + "action."
 * + the command's name. command() then runs every service the cache service starts, one after
 * another, and idles the main looper so the resulting broadcasts are recorded. sent() returns the
 * newest recorded broadcast with a given action, so earlier results in the same test do not hide
 * later ones. The cancel test instead runs FileDownloader on its own thread, so the cancel can
 * arrive while the transfer is under way.
 */
package com.nortaza.jw_music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "com.nortaza.jw_music.AudioCache.";
    private static final String FROM_URI = "com.nortaza.jw_music.extra.FROM_URI";
    private static final String FILENAME = "com.nortaza.jw_music.extra.FILENAME";
    private static final String FILE_URL = Stub.URL + "download.ogg";

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStub() throws Exception {
        Stub.start();
    }

    @Test
    public void downloadStoresTheFileOnceAndDeleteRemovesIt() throws Exception {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();

        command(service, "DOWNLOAD", FROM_URI, FILE_URL);
        File file = new File(sent(CACHE + "broadcast.DOWNLOADED").getStringExtra("com.nortaza.jw_music.extra.TO_PATH"));
        // The downloaded bytes must equal the stub's own file, read from the path that the
        // DOWNLOADED broadcast carries.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/download.ogg")), Files.readAllBytes(file.toPath()));

        // A second download of the same URL reports the file as already cached at the same path
        // and does not fetch it again.
        command(service, "DOWNLOAD", FROM_URI, FILE_URL);
        assertEquals(file.getPath(), sent(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra("com.nortaza.jw_music.extra.TO_PATH"));

        // Makes AsyncTasks run at once on the calling thread, so the delete has finished before
        // the file is checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        command(service, "DELETE", FROM_URI, FILE_URL);
        assertFalse(file.exists());
        sent(CACHE + "broadcast.DELETED");
    }

    @Test
    public void aReplyOfAnUnacceptableTypeEndsInErrorAndLeavesNoFile() throws Exception {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        String url = Stub.URL + "7.html";

        // The stub's reply for 7.html is refused: the item's status becomes ERROR and no file is
        // left at the path the service would have used.
        command(service, "DOWNLOAD", FROM_URI, url);
        sent(CACHE + "broadcast.ERROR");
        assertEquals(CacheState.ERROR, service.get().getStatus(url));
        assertFalse(new File(service.get().getFilePath(url)).exists());
    }

    @Test
    public void cancelStopsTheDownloadUnderWayAndLeavesNoFile() throws Exception {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        String url = Stub.URL + "stream";
        // Started directly rather than through command(), so the FileDownloader intent stays
        // queued and is run by hand below.
        service.withIntent(new Intent(CACHE + "action.DOWNLOAD").putExtra(FROM_URI, url)).startCommand(0, 1);
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
        // onHandleIntent runs on a worker thread so the test thread stays free to cancel while the
        // stream is still being read.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(downloader.getIntent()));
        worker.start();
        File file = new File(service.get().getFilePath(url));
        // Polls for up to about 20 seconds (2000 × 10 ms) until the downloader has created the
        // file, so the cancel lands in the middle of the transfer.
        for (int i = 0; i < 2000 && !file.exists(); i++) {
            Thread.sleep(10);
        }
        // Idles the main looper so that work already posted runs before the cancel.
        shadowOf(Looper.getMainLooper()).idle();

        // cancelDownload queues another started-service intent. It is handed to the running
        // downloader instance with start id 2, as the platform delivers a start to a live service.
        service.get().cancelDownload(url);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Waits up to 20 seconds for the worker to end, then idles so the final status reaches the
        // cache service.
        worker.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, service.get().getStatus(url));
        assertFalse(file.exists());
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() throws Exception {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // A cache file not written yet loads as an empty cache.
        command(first, "LOAD_CACHE", FILENAME, "Audio77255_cache.dat");
        sent(CACHE + "broadcast.LOADED");
        // The item's state, path and completion are set by hand rather than by a download, so the
        // test controls every saved field.
        first.get().setItemState(FILE_URL, 1234, CacheState.DOWNLOADED);
        first.get().setFilePath(FILE_URL, "/cache/download.ogg");
        first.get().setComplete(FILE_URL, true);
        command(first, "SAVE_CACHE", FILENAME, "Audio77255_cache.dat");
        sent(CACHE + "broadcast.SAVED");

        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        // Clears the first service's broadcasts so that sent() cannot find its earlier LOADED.
        shadowOf(app).clearBroadcastIntents();
        command(second, "LOAD_CACHE", FILENAME, "Audio77255_cache.dat");
        sent(CACHE + "broadcast.LOADED");
        CacheItem item = second.get().getItem(FILE_URL);
        assertEquals(CacheState.DOWNLOADED, item.getState());
        assertEquals(1234, item.progress);
        assertEquals("/cache/download.ogg", second.get().getFilePath(FILE_URL));
        assertTrue(item.isComplete());
    }

    /**
     * Starts the service with the command, runs the services it starts in turn (their intents
     * through a Parcel, as Android hands them over) and delivers the broadcasts they send to the
     * receivers that the service registered.
     */
    private void command(ServiceController<AudioCacheService> service, String action, String extra, String value)
            throws Exception {
        // Start id 1 on every call; the same controller is reused across commands.
        service.withIntent(new Intent(CACHE + "action." + action).putExtra(extra, value)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Each started service is found by its class name and must be an IntentService
            // subclass.
            Class<? extends IntentService> type = Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
            // Writing the intent to a Parcel and reading it back means the handled intent holds
            // only what survives marshalling, as on a device.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Robolectric.buildIntentService(type, Intent.CREATOR.createFromParcel(parcel)).create().handleIntent();
            parcel.recycle();
            // Idles after each handled intent so its broadcasts are delivered before the next
            // started service is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Searches from the end, so the most recent broadcast with the action is returned; throws
     * AssertionError if none was recorded.
     */
    private Intent sent(String action) {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("No " + action + " broadcast");
    }
}
