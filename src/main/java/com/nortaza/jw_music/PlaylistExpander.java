/*
 * Collects the id, title, metadata, modes and track data through chained setters, and build()
 * turns them into a new Playlist. build() keeps the tracks given to setTracks, then walks the
 * files array: a PLAYLIST entry in AUTOMATIC mode is replaced by the entries that fetchEntries
 * reads from its URL, and anything else becomes one AudioItem. state moves from PENDING to RUNNING
 * and then to FINISHED or FAILED, while cancel() sets CANCELLED, which build() checks before,
 * during and after its loop.
 */
package com.nortaza.jw_music;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a Playlist. Screens use it as a builder: with track resources it makes the fixed list
 * straight from the arrays, without them the empty list that a playlist manager expands. Playlist
 * managers run it as a task on their worker thread: it copies the old playlist's data and tracks,
 * appends the arrays' tracks and fetches each remote .m3u or .pls entry, putting its entries in
 * its place. cancel() may come from another thread; build() then gives up and returns null.
 */
public class PlaylistExpander {

    private String id;
    private String title;
    private final Map<String, String> metadata = new HashMap<String, String>();
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Empty until addTracks, so a build with no arrays holds only the setTracks items.
     */
    private String[] files = {};
    private String[] titles = {};
    private String[] descriptions = {};
    private String[] trackTypes = {};
    private ExpandMode expandMode = ExpandMode.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String activityClassName;
    /**
     * volatile because cancel() runs on a different thread from build().
     */
    private volatile TaskState state = TaskState.PENDING;
    /**
     * The fetch under way, published so cancel() can disconnect it.
     */
    private volatile HttpURLConnection connection;

    /**
     * Matches lines such as File1=a.mp3 in any case: group 1 is the key, group 2 the entry number
     * and group 3 the value.
     */
    private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");
    /**
     * A key's index here is its slot in each entry array: 0 file, 1 title, 2 length.
     */
    private static final List<String> PLS_KEYS = Arrays.asList("file", "title", "length");

    /**
     * The context is not used; id stays null until setFolder, and title stays null.
     */
    PlaylistExpander(Context context) {
    }

    PlaylistExpander(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist's id, which is also its asset folder.
     */
    PlaylistExpander setFolder(String folder) {
        id = folder;
        return this;
    }

    PlaylistExpander setTrackResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
        Resources resources = context.getResources();
        return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
    }

    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // The arrays are kept as given, not copied.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        return this;
    }

    PlaylistExpander setTracks(List<AudioItem> tracks) {
        // Appends, so two calls keep the tracks of both lists.
        this.tracks.addAll(tracks);
        return this;
    }

    PlaylistExpander setExpandMode(ExpandMode expandMode) {
        this.expandMode = expandMode;
        return this;
    }

    PlaylistExpander setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    PlaylistExpander setActivityClassName(String activityClassName) {
        this.activityClassName = activityClassName;
        return this;
    }

    private PlaylistExpander setMetadata(String key, String value) {
        // A null value is skipped, leaving any earlier value for that key.
        if (value != null) {
            metadata.put(key, value);
        }
        return this;
    }

    PlaylistExpander setDescription(String description) {
        return setMetadata("description", description);
    }

    PlaylistExpander setCategory(String category) {
        return setMetadata("category", category);
    }

    PlaylistExpander setImage(String image) {
        return setMetadata("image", image);
    }

    PlaylistExpander setType(String type) {
        return setMetadata("type", type);
    }

    PlaylistExpander setCreated(String created) {
        return setMetadata("created", created);
    }

    PlaylistExpander setUpdated(String updated) {
        return setMetadata("updated", updated);
    }

    PlaylistExpander setDetails(String details) {
        return setMetadata("details", details);
    }

    PlaylistExpander setVersion(String version) {
        return setMetadata("version", version);
    }

    PlaylistExpander setSettings(String settings) {
        return setMetadata("settings", settings);
    }

    PlaylistExpander setTimestamp(String timestamp) {
        return setMetadata("timestamp", timestamp);
    }

    PlaylistExpander setArtwork(String artwork) {
        return setMetadata("artwork", artwork);
    }

    PlaylistExpander setGenre(String genre) {
        return setMetadata("genre", genre);
    }

    PlaylistExpander setOptions(String options) {
        return setMetadata("options", options);
    }

    PlaylistExpander setExtras(String extras) {
        return setMetadata("extras", extras);
    }

    /**
     * Also breaks off a fetch under way.
     */
    void cancel() {
        // The state is set before disconnecting, so by the time a blocked read fails, the loops
        // and catch blocks already see CANCELLED.
        state = TaskState.CANCELLED;
        HttpURLConnection fetching = connection;
        if (fetching != null) {
            fetching.disconnect();
        }
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /**
     * Null when cancelled or when a remote playlist cannot be fetched.
     */
    Playlist build() {
        if (isCancelled()) {
            return null;
        }
        state = TaskState.RUNNING;
        // A fresh list for each run, with the setTracks items placed before any array track.
        List<AudioItem> items = new ArrayList<AudioItem>(tracks);
        try {
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The files array drives the loop; a shorter type, title or description array
                // gives "" for its missing entries.
                TrackType type = TrackType.parse(i < trackTypes.length ? trackTypes[i] : "");
                String itemTitle = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                // In any other expand mode, a PLAYLIST entry is kept as a single item that points
                // at the playlist file.
                if (type == TrackType.PLAYLIST && expandMode == ExpandMode.AUTOMATIC) {
                    items.addAll(fetchEntries(files[i], description));
                }
                else {
                    items.add(new AudioItem(files[i], itemTitle, description, type, null, null, null));
                }
            }
        }
        catch (IOException e) {
            // A failure caused by cancel leaves the state CANCELLED; any other I/O error,
            // including a malformed URL inside a fetched list, marks it FAILED.
            if (!isCancelled()) {
                e.printStackTrace();
                state = TaskState.FAILED;
            }
            return null;
        }
        catch (RuntimeException e) {
            // The HTTP client can fail this way when cancel() disconnects it in mid-request.
            if (!isCancelled()) {
                throw e;
            }
            return null;
        }
        // The loop ends quietly on cancel, so this check keeps a partial list from being returned.
        if (isCancelled()) {
            return null;
        }
        Playlist playlist = new Playlist(id, title, metadata, items, activityClassName);
        playlist.setPlaylistMode(playlistMode);
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // The current index is still -1 here, so shuffle only reorders the tracks.
            playlist.shuffle();
        }
        playlist.setRepeatMode(repeatMode);
        state = TaskState.FINISHED;
        return playlist;
    }

    /**
     * Reads a PLS ([playlist] with FileN, TitleN and LengthN) or else an M3U (#EXTINF:length,[artist
     * - ]title before each URL). A length of -1 marks a live stream, others a downloadable file;
     * relative entries are resolved against the playlist's URL.
     */
    private List<AudioItem> fetchEntries(String playlistUrl, String description) throws IOException {
        URL base = new URL(playlistUrl);
        List<String> lines = new ArrayList<String>();
        // Stored in the field before the request is made, so cancel() can break it off.
        connection = (HttpURLConnection) base.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            // Lines are trimmed and blank ones dropped, so leading blank lines do not hide a
            // [playlist] header.
            while ((line = reader.readLine()) != null && !isCancelled()) {
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
        }
        finally {
            connection.disconnect();
        }

        List<AudioItem> entries = new ArrayList<AudioItem>();
        if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
            // TreeMap orders entries by their numeric N, so File10 comes after File2.
            Map<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
            for (String line : lines) {
                Matcher pls = PLS_LINE.matcher(line);
                if (pls.matches()) {
                    // A number beyond int range throws NumberFormatException, which build()
                    // rethrows unless it was cancelled.
                    Integer number = Integer.valueOf(pls.group(2));
                    if (!plsEntries.containsKey(number)) {
                        plsEntries.put(number, new String[3]);
                    }
                    // A repeated key for the same N overwrites the earlier value. Example:
                    // File2=b.mp3, Title2=Band - Song and Length2=-1 fill [b.mp3, Band - Song,
                    // -1], which becomes a STREAM titled Song by Band.
                    plsEntries.get(number)[PLS_KEYS.indexOf(pls.group(1).toLowerCase(Locale.US))] = pls.group(3).trim();
                }
            }
            for (String[] entry : plsEntries.values()) {
                // An entry that has a title or length but no FileN line is dropped.
                if (entry[0] != null) {
                    entries.add(createEntry(base, entry[0], entry[1], entry[2], description));
                }
            }
        }
        else {
            String extInf = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    // Applies only to the next URL line, because it is reset after each one; other
                    // # lines such as #EXTM3U are ignored.
                    extInf = line.substring("#EXTINF:".length());
                }
                else if (!line.startsWith("#")) {
                    int comma = extInf != null ? extInf.indexOf(',') : -1;
                    // For #EXTINF:215,Band - Song, the length is 215 and the name is Band - Song;
                    // without a comma neither is set, and the title falls back to the URL.
                    entries.add(createEntry(base, line, comma >= 0 ? extInf.substring(comma + 1) : null,
                            comma >= 0 ? extInf.substring(0, comma) : null, description));
                    extInf = null;
                }
            }
        }
        return entries;
    }

    private static AudioItem createEntry(URL base, String location, String name, String length, String description) throws IOException {
        String artist = null;
        String entryTitle = name != null ? name.trim() : "";
        int dash = entryTitle.indexOf(" - ");
        // dash > 0 keeps a title that begins with " - " whole.
        if (dash > 0) {
            artist = entryTitle.substring(0, dash);
            entryTitle = entryTitle.substring(dash + 3);
        }
        // A relative location such as b.mp3 in a list at .../a/list.m3u resolves to .../a/b.mp3; a
        // malformed location throws and fails the whole build.
        String uri = new URL(base, location).toString();
        if (entryTitle.length() == 0) {
            entryTitle = uri;
        }
        // Only a length of exactly -1 marks a stream; a missing or other length gives REMOTE.
        TrackType type = length != null && length.trim().equals("-1") ? TrackType.STREAM : TrackType.REMOTE;
        return new AudioItem(uri, entryTitle, description, type, artist, null, null);
    }
}
