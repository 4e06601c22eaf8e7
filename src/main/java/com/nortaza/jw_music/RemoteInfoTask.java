/*
 * Background task that turns a stream server's status page into a StreamInfo for a listener.
 * doInBackground builds the page URL from the first stream URL's protocol, host and port, then
 * reads the body. It strips HTML tags and splits the text into seven fields. Every failure path
 * returns StreamInfo.empty() rather than null, so the listener always gets a value.
 */
package com.nortaza.jw_music;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from the SHOUTcast v1 page /7.html on the stream's host and
 * port: "current listeners,status,peak,max,unique listeners,bitrate,song title" in an HTML body
 * (the title may hold commas). An unreachable server or another answer gives StreamInfo.empty().
 */
class RemoteInfoTask extends TrackInfoTask<String, StreamInfo> {

    private final StreamInfoListener listener;

    RemoteInfoTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... streamUrls) {
        StringBuilder page = new StringBuilder();
        try {
            // Only the first URL is used, and its path and query are dropped. A URL without a port
            // gives -1, which URL treats as the protocol's default port.
            URL stream = new URL(streamUrls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            // Each timeout is 15 s, so one request can take up to about 30 s before it fails.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast servers send this page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // A non-200 answer returns empty at once; the finally block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamInfo.empty();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                // readLine drops line breaks, so the lines are joined with nothing between them.
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        }

        // For example, "<html><body>12,1,40,100,9,128,Song, Part 2</body></html>" loses its tags,
        // and the split with limit 7 gives "12".."128" plus fields[6] "Song, Part 2", keeping the
        // title's comma.
        String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Text with fewer than six commas cannot fill all the fields and gives empty.
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        try {
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        }
        catch (NumberFormatException e) {
            // Any non-numeric count in the first six fields gives empty instead of a partial
            // result.
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        listener.onStreamInfoReceived(streamInfo);
    }
}
