/*
 * Saves a Playlist as a JSON document wrapped with a write time, and loads one back in two steps.
 * readFile parses the file and keeps only its "playlist" object and timestamp. createPlaylist then
 * builds the Playlist from that object, so it must follow a successful readFile. Each operation
 * moves state from PENDING to RUNNING and ends it as FINISHED or FAILED. A CANCELLED state set
 * from outside is checked but never overwritten by readFile.
 */
package com.nortaza.jw_music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes one playlist as JSON in the app's private files, with the time it was written.
 * A playlist manager may set state to CANCELLED from another thread; a read then stops and keeps
 * no playlist.
 */
public class PlaylistFile {

    /**
     * Volatile so a CANCELLED set on another thread is seen by the chunk loop in readFile.
     * readFile returns at once when it starts out CANCELLED.
     */
    public volatile TaskState state = TaskState.PENDING;

    /**
     * When the file read last was written, in milliseconds since the epoch.
     */
    public long timestamp;

    private Playlist playlist;
    /**
     * The parsed "playlist" object. It is null until a readFile call gets past parsing, and
     * createPlaylist reads only this field.
     */
    private JSONObject json;

    public PlaylistFile() {
    }

    /**
     * Constructor for writing: writeFile dereferences playlist, so it must be non-null before
     * writeFile runs.
     */
    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isFailed() {
        return state == TaskState.FAILED;
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    void readFile(Context context, String filename) throws IOException {
        // A cancel before the start keeps the file unopened and the state CANCELLED.
        if (isCancelled()) {
            return;
        }
        state = TaskState.RUNNING;
        // Opened outside the try, so a missing file's FileNotFoundException leaves state at
        // RUNNING, not FAILED.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Reads the whole file into memory in 8 KB chunks, checking for cancel between chunks.
            // A cancelled return leaves json and timestamp unchanged, and the finally block still
            // closes the stream.
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    return;
                }
                bytes.write(buffer, 0, count);
            }
            // Decoded as UTF-8, matching the bytes writeFile produces.
            JSONObject file = new JSONObject(bytes.toString("UTF-8"));
            timestamp = file.getLong("timestamp");
            json = file.getJSONObject("playlist");
            // A cancel that lands after parsing keeps CANCELLED, even though json and timestamp
            // are already set.
            if (!isCancelled()) {
                state = TaskState.FINISHED;
            }
        }
        catch (JSONException e) {
            // Only JSON errors become FAILED; other IOExceptions from reading pass through with
            // state left at RUNNING.
            state = TaskState.FAILED;
            throw new IOException(filename + " is not a playlist file", e);
        }
        finally {
            in.close();
        }
    }

    /**
     * The playlist of the last successful read, or null.
     */
    Playlist createPlaylist(Context context) throws IOException {
        // Returns null when no read has parsed yet, including when readFile was cancelled
        // mid-read.
        if (json == null) {
            return null;
        }
        try {
            Map<String, String> metadata = new HashMap<String, String>();
            JSONObject metadataJson = json.getJSONObject("metadata");
            for (Iterator<String> keys = metadataJson.keys(); keys.hasNext();) {
                String key = keys.next();
                metadata.put(key, metadataJson.getString(key));
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            JSONArray tracksJson = json.getJSONArray("tracks");
            for (int i = 0; i < tracksJson.length(); i++) {
                JSONObject track = tracksJson.getJSONObject(i);
                // fileOrUri, title, description and trackType are required. artist, album and year
                // fall back to null when absent. An unknown trackType name makes valueOf throw
                // IllegalArgumentException, which the catch below turns into IOException.
                tracks.add(new AudioItem(track.getString("fileOrUri"), track.getString("title"),
                        track.getString("description"), TrackType.valueOf(track.getString("trackType")),
                        track.optString("artist", null), track.optString("album", null), track.optString("year", null)));
            }
            // title and activityClassName are optional. Because org.json put drops a key whose
            // value is null, a null title written by writeFile comes back as null here.
            Playlist result = new Playlist(json.getString("id"), json.optString("title", null), metadata, tracks,
                    json.optString("activityClassName", null));
            result.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
            result.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
            result.setCurrentTrack(json.getInt("currentTrack"));
            return result;
        }
        catch (JSONException | IllegalArgumentException e) {
            // Sets FAILED even after a read that ended FINISHED, so the state reports the last
            // step that ran.
            state = TaskState.FAILED;
            throw new IOException("The playlist file holds no valid playlist", e);
        }
    }

    void writeFile(Context context, String filename) throws IOException {
        // Does not check for CANCELLED; a write always runs to the end or throws.
        state = TaskState.RUNNING;
        try {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.getTracks()) {
                tracks.put(new JSONObject().put("fileOrUri", item.getFileOrUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("trackType", item.getTrackType().name())
                        .put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
            }
            // Key names must match those createPlaylist reads; renaming one here makes saved files
            // unreadable there.
            JSONObject json = new JSONObject().put("id", playlist.getId()).put("title", playlist.getTitle())
                    .put("activityClassName", playlist.getActivityClassName())
                    .put("metadata", new JSONObject(playlist.getMetadata()))
                    .put("playlistMode", playlist.getPlaylistMode().name())
                    .put("repeatMode", playlist.getRepeatMode().name())
                    .put("currentTrack", playlist.getCurrentTrackIndex())
                    .put("tracks", tracks);
            // The wrapper's timestamp is the current time; the timestamp field of this object is
            // not updated by a write.
            String text = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", json).toString();
            // MODE_PRIVATE without MODE_APPEND replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
            // Reached only after the stream closes without error; an IOException from writing
            // leaves state at RUNNING.
            state = TaskState.FINISHED;
        }
        catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException("Cannot write " + filename, e);
        }
    }
}
