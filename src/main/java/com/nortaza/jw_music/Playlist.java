/*
 * Holds its tracks in a private copy, a current index that is -1 when none is chosen, and the
 * modes and playback state that callers set. The navigation methods change only the index:
 * moveNext and movePrevious follow the repeat mode and wrap rules, and shuffle reorders the list
 * while keeping the same item current. The comparison methods separate identity by id from equal
 * track order, and the service connections use them to decide whether to adopt the service's
 * instance.
 */
package com.nortaza.jw_music;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One playlist: its id (which is also its asset folder), title and metadata, its tracks, the
 * current track, its modes and the player's state. Activities, playlist managers and AudioService
 * share one instance, handed over through the managers' static holders.
 */
public class Playlist {

    private final String id;
    private final String title;
    private final Map<String, String> metadata;
    private final List<AudioItem> tracks;
    private final String activityClassName;
    private int currentTrack = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;

    Playlist(String id, String title, Map<String, String> metadata, List<AudioItem> tracks, String activityClassName) {
        this.id = id;
        this.title = title;
        this.metadata = metadata;
        // The track list is copied, so later changes to the caller's list do not reach the
        // playlist; the metadata map is kept as given.
        this.tracks = new ArrayList<AudioItem>(tracks);
        this.activityClassName = activityClassName;
    }

    /**
     * True when an entry of the resource arrays names a remote playlist, which a playlist manager
     * must fetch to build the list.
     */
    static boolean isExpandable(Context context, int trackTypesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Pairs are read only up to the shorter array, and an entry with an empty file is skipped
        // even when it is typed PLAYLIST.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isDebugEnabled() {
        // True only when the "Playlist" log tag is enabled at DEBUG level.
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    String getId() {
        return id;
    }

    /**
     * The assets folder of the playlist's asset tracks.
     */
    String getFolder() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getActivityClassName() {
        return activityClassName;
    }

    Map<String, String> getMetadata() {
        return metadata;
    }

    String getDescription() {
        // Each metadata getter returns null when its key is absent.
        return metadata.get("description");
    }

    String getCategory() {
        return metadata.get("category");
    }

    String getImage() {
        return metadata.get("image");
    }

    String getType() {
        return metadata.get("type");
    }

    String getCreated() {
        return metadata.get("created");
    }

    String getUpdated() {
        return metadata.get("updated");
    }

    String getDetails() {
        return metadata.get("details");
    }

    String getVersion() {
        return metadata.get("version");
    }

    String getSettings() {
        return metadata.get("settings");
    }

    String getTimestamp() {
        return metadata.get("timestamp");
    }

    String getArtwork() {
        return metadata.get("artwork");
    }

    String getGenre() {
        return metadata.get("genre");
    }

    String getOptions() {
        return metadata.get("options");
    }

    String getExtras() {
        return metadata.get("extras");
    }

    List<AudioItem> getTracks() {
        return tracks;
    }

    int getTrackCount() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    AudioItem getItem(int index) {
        // Null for any index outside 0 to size - 1, including -1.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getFileOrUri() : null;
    }

    /**
     * -1 when no track is current.
     */
    int getCurrentTrackIndex() {
        return currentTrack;
    }

    AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    void setCurrentTrack(int index) {
        // Stored unchecked; an out-of-range index makes getCurrentItem return null.
        currentTrack = index;
    }

    boolean isCurrentTrack(int index) {
        // -1 is never current, even when currentTrack itself is -1.
        return index != -1 && index == currentTrack;
    }

    int indexOfItem(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // The first match by AudioItem.isSameTrack wins; -1 when none matches.
            if (AudioItem.isSameTrack(tracks.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first track
            // whose getFileOrUri is null.
            if (TextUtils.equals(tracks.get(i).getFileOrUri(), uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A manual move always goes on, wrapping after the last track. After a completed track, ONE_TRACK
     * stays on it, ALL_TRACKS wraps, and OFF leaves no current track after the last one.
     */
    void moveNext(AdvanceReason reason) {
        // With three tracks on index 2, a completed track gives -1 under OFF and 0 under
        // ALL_TRACKS, while a manual move gives 0 either way. From -1, any move that goes ahead
        // gives 0.
        if (tracks.isEmpty() || (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK)) {
            return;
        }
        int next = currentTrack + 1;
        if (next >= tracks.size()) {
            next = (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
        currentTrack = next;
    }

    /**
     * Wraps from the first track to the last.
     */
    void movePrevious() {
        if (!tracks.isEmpty()) {
            // With three tracks, both 0 and -1 lead to 2, and 2 leads to 1.
            currentTrack = (currentTrack <= 0 ? tracks.size() : currentTrack) - 1;
        }
    }

    PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    void setPlaybackState(PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    /**
     * Reorders the tracks at random; the current track stays current.
     */
    void shuffle() {
        AudioItem current = getCurrentItem();
        // Shuffles in place, so anyone holding the list from getTracks sees the new order.
        Collections.shuffle(tracks);
        if (current != null) {
            // The item is found again with indexOf, which uses AudioItem.equals; with no current
            // item, the index stays as it was.
            currentTrack = tracks.indexOf(current);
        }
    }

    /**
     * The same playlist, by id.
     */
    boolean isSamePlaylist(Playlist other) {
        // Track contents are not compared, so two lists with one id but different tracks still
        // match.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The same tracks in the same order.
     */
    boolean hasSameOrder(Playlist other) {
        // Compared position by position with AudioItem.isSameTrack; lists of different length
        // never match.
        if (other == null || other.tracks.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!AudioItem.isSameTrack(tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    boolean contentEquals(Playlist other) {
        return isSamePlaylist(other) && hasSameOrder(other);
    }

    /**
     * The same playlist whose tracks or their order differ.
     */
    boolean differsFrom(Playlist other) {
        // With "A" [x, y] against "A" [y, x] this is true; against "A" [x, y] or "B" [y, x] it is
        // false.
        return isSamePlaylist(other) && !hasSameOrder(other);
    }
}
