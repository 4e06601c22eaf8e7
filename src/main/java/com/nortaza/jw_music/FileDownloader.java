/*
 * IntentService that saves an HTTP resource to a file on its single worker thread, while CANCEL
 * requests are taken on the main thread. onHandleIntent publishes the current URI and connection
 * in volatile fields. onStartCommand reads those fields and, for a matching URI, sets cancelled
 * and disconnects, which ends the copy loop or makes a blocked read fail. Every result path that
 * reaches the end deletes an unfinished file, clears downloadingUri and sends one reply broadcast
 * that echoes FROM_URI, TO_PATH and AUTOPLAY.
 */
package com.nortaza.jw_music;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one request at a time, broadcasting
 * DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR. A reply whose content type is among
 * UNACCEPTABLE_MIME_TYPES is refused. A download that does not finish leaves no file. CANCEL is
 * handled in onStartCommand, which runs on the main thread while a download is under way.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.nortaza.jw_music.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.nortaza.jw_music.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.nortaza.jw_music.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.nortaza.jw_music.extra.TO_PATH";

    /**
     * Written on the worker thread and read on the main thread, hence volatile; null between
     * downloads.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Only the download under way can be cancelled: a CANCEL for a URI that is still
            // queued matches nothing here, and that download later runs in full.
            if (uri != null && uri.equals(downloadingUri)) {
                cancelled = true;
                HttpURLConnection downloading = connection;
                if (downloading != null) {
                    downloading.disconnect();
                }
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.nortaza.jw_music.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(to);
        Intent reply = new Intent();
        reply.putExtra(EXTRA_FROM_URI, from);
        reply.putExtra(EXTRA_TO_PATH, to);
        reply.putExtra("com.nortaza.jw_music.extra.AUTOPLAY", intent.getBooleanExtra("com.nortaza.jw_music.extra.AUTOPLAY", false));
        // Reset for each request so a previous cancel cannot stop this one; because downloadingUri
        // is set first, a CANCEL that arrives before the connection opens makes the copy loop stop
        // before it reads anything.
        cancelled = false;
        downloadingUri = from;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", intent.getStringExtra("com.nortaza.jw_music.extra.ACCEPT_HEADER"));
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + from);
                }
                String type = connection.getContentType();
                // Only the media type before any parameters is compared, so audio/mpeg; charset=x
                // is checked as audio/mpeg. A missing header or a missing list never refuses.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Refused " + type + " from " + from);
                }
                Intent downloading = new Intent(BROADCAST + "DOWNLOADING");
                downloading.putExtra(EXTRA_FROM_URI, from);
                downloading.putExtra(EXTRA_TO_PATH, to);
                send(downloading);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // cancelled is tested before each read, so a cancel ends the copy at the next
                    // buffer.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                connection.disconnect();
            }
            reply.setAction(BROADCAST + (cancelled ? "CANCELLED" : "DOWNLOADED"));
        }
        catch (IOException e) {
            // A read that fails because cancel disconnected the connection is reported as
            // CANCELLED, still carrying the exception's message.
            reply.setAction(BROADCAST + (cancelled ? "CANCELLED" : "ERROR"));
            reply.putExtra("com.nortaza.jw_music.extra.ERROR_MESSAGE", e.getMessage());
        }
        catch (RuntimeException e) {
            // The HTTP client can fail this way when a cancel disconnects it in mid-request.
            if (!cancelled) {
                throw e;
            }
            reply.setAction(BROADCAST + "CANCELLED");
        }
        // The file is removed before the reply is sent, so a receiver of CANCELLED or ERROR never
        // finds a partial file.
        if (!reply.getAction().equals(BROADCAST + "DOWNLOADED")) {
            file.delete();
        }
        downloadingUri = null;
        send(reply);
    }

    private void send(Intent broadcast) {
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category of an
        // intent must appear in the filter; setPackage limits delivery to this app.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }
}
