/*
 * Stand-in for the remote side of the sample playlists (not part of the app): a small HTTP server
 * on localhost that serves a folder of files (the remote .m3u and .pls playlists and a
 * downloadable track), an endless live stream at /stream, and the SHOUTcast v1 stats line at
 * /7.html, computed from its own live stream connections.
 *
 * Start it from the project's root:  java stubs/StreamServer.java [port] [folder]
 * (port 8766 and folder stubs/files by default; the sample data names http://localhost:8766/).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

public class StreamServer {

    static final int DEFAULT_PORT = 8766;
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 32;
    static final String STREAM_FILE = "download.ogg";
    static final String SONG_TITLE = "Sample Band - Remote Tone";

    private final File folder;
    private final HttpServer server;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    public StreamServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stream-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStats);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/files");
        new StreamServer(port, folder).start();
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/ (stream at /stream, stats at /7.html)");
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    /**
     * Sends the stream file over and over, paced at the bitrate, until the listener hangs up.
     */
    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, STREAM_FILE).toPath());
        InetAddress listener = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        int chunk = BITRATE_KBPS * 1000 / 8 / 10;
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            for (int offset = 0; ; offset = (offset + chunk) % audio.length) {
                out.write(audio, offset, Math.min(chunk, audio.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException hungUp) {
            // The listener went away.
        }
        finally {
            synchronized (this) {
                listeners.remove(listener);
            }
            exchange.close();
        }
    }

    /**
     * current listeners, stream status, peak, max, unique listeners, bitrate, song title
     */
    private void serveStats(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The stream status field is always 1 and the song title is a fixed string here,
            // whereas a SHOUTcast v1 server reports 0 when no source is connected and the title
            // the source is playing.
            line = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + new HashSet<>(listeners).size() + "," + BITRATE_KBPS + "," + SONG_TITLE;
        }
        send(exchange, 200, "text/html",
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>");
    }

    private static String contentType(String name) {
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        }
        if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        }
        return name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
