/*
 * Runs RemoteInfoTask, AssetInfoTask and FileInfoTask through result, which waits for each task
 * and then drains the main looper so the listener's value lands in delivered. The remote case
 * reads stats that the stub server computes from a live connection. Both failure cases expect the
 * shared StreamInfo.empty() instance. The tag cases feed metadata through Robolectric's retriever
 * shadow, keyed by data source.
 */
package com.nortaza.jw_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Written only by the listeners these tests pass in. result resets it first, so a task that
     * delivers nothing leaves the marker string, which an assertNull would catch.
     */
    private Object delivered;

    @BeforeClass
    public static void startStub() throws Exception {
        // Started once for the class; start does nothing when a server already runs.
        Stub.start();
    }

    @Test
    public void remoteInfoReadsTheStreamsStatistics() throws Exception {
        // A fresh stub, so that no earlier listener counts in its peak.
        Stub.stop();
        Stub.start();
        // The stub counts a listener before it sends headers, so holding this stream open makes
        // exactly one listener visible while the stats are read.
        try (InputStream listener = new URL(Stub.URL + "stream").openStream()) {
            listener.read(new byte[64]);
            StreamInfo info = (StreamInfo) result(new RemoteInfoTask(received -> delivered = received), Stub.URL + "stream");

            assertEquals(1, info.getCurrentListeners());
            assertEquals(1, info.getOnlineStatus());
            // The peak is 1 only because the stub was restarted above; the stub never lowers its
            // peak.
            assertEquals(1, info.getPeakListeners());
            assertEquals(32, info.getMaxListeners());
            assertEquals(1, info.getUniqueListeners());
            assertEquals(32, info.getBitrate());
            assertEquals("Sample Band - Remote Tone", info.getDescription());
        }
    }

    @Test
    public void remoteInfoFailsOnAClosedPortOrAnotherPage() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that is very likely free, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // assertSame requires the very instance StreamInfo.empty() returns, not merely an equal
        // one.
        assertSame(StreamInfo.empty(), result(new RemoteInfoTask(received -> delivered = received),
                "http://localhost:" + closedPort + "/stream"));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, and its body is not a stats line, so the expected empty result
        // covers a page the task cannot use.
        server.createContext("/7.html", exchange -> {
            // A length of 0 makes the body chunked, with no declared length; it ends when the
            // exchange is closed.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html><body>Server is down</body></html>".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        try {
            assertSame(StreamInfo.empty(), result(new RemoteInfoTask(received -> delivered = received),
                    "http://localhost:" + server.getAddress().getPort() + "/stream"));
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void assetAndFileInfoDeliverTheTagsOrNull() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio77255/playlist_510289_544672_77255/tone_a.ogg");
        // Built from the descriptor, start offset and length that openFd gave, the key under which
        // the shadow keeps metadata for that asset.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Band");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
        TrackInfo info = (TrackInfo) result(new AssetInfoTask(received -> delivered = received), asset);
        assertEquals("Sample Band", info.getArtist());
        assertEquals("Tones", info.getAlbum());
        assertEquals("2013", info.getYear());

        ShadowMediaMetadataRetriever.addMetadata("/music/b.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Files");
        info = (TrackInfo) result(new FileInfoTask(received -> delivered = received), "/music/b.ogg");
        assertEquals("Files", info.getAlbum());
        // A key that was never added reads as null, so a missing artist tag comes out as null.
        assertNull(info.getArtist());

        // The shadow throws this exception when that source is set, and the task is expected to
        // deliver null instead of a TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.ogg"), new IllegalArgumentException());
        assertNull(result(new FileInfoTask(received -> delivered = received), "/music/bad.ogg"));
    }

    /**
     * What the task hands its listener on the UI thread.
     */
    @SafeVarargs
    private final <P> Object result(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        delivered = "nothing delivered";
        // get blocks for at most 30 seconds and then throws TimeoutException. The listener's
        // UI-thread call is only queued on the paused main looper, so the idle below is what runs
        // it.
        task.execute(params).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }
}
