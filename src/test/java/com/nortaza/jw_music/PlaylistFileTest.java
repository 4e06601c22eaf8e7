/*
 * Writes a playlist with every field set through PlaylistFile, reads it back into a fresh
 * PlaylistFile and rebuilds a Playlist from it. The test checks that each field and both items
 * come back unchanged. It also checks that the file's timestamp lies between the time taken before
 * writing and the time of the check. Reading a file that was never written throws
 * FileNotFoundException.
 */
package com.nortaza.jw_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyFieldSurvivesTheJsonFile() throws Exception {
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("description", "Songs");
        // Metadata holding JSON text, and a description holding quotes, must come back as the same
        // strings.
        metadata.put("settings", "{\"a\": 1}");
        AudioItem item = new AudioItem("http://h/a.ogg", "A", "An \"item\"", TrackType.REMOTE, "Artist", "Album", "1999");
        AudioItem asset = new AudioItem("b.ogg", "B", "", TrackType.ASSET, null, null, null);
        Playlist playlist = new Playlist("Audio1/list", "Title", metadata, Arrays.asList(item, asset), "x.Owner");
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        playlist.setCurrentTrack(1);

        // Taken before the write, so the timestamp check brackets both the write and the read.
        long before = System.currentTimeMillis();
        new PlaylistFile(playlist).writeFile(app, "p.json");
        PlaylistFile file = new PlaylistFile();
        file.readFile(app, "p.json");
        Playlist read = file.createPlaylist(app);

        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        assertEquals("Audio1/list", read.getId());
        assertEquals("Title", read.getTitle());
        assertEquals("x.Owner", read.getActivityClassName());
        assertEquals(metadata, read.getMetadata());
        assertEquals(PlaylistMode.SHUFFLE, read.getPlaylistMode());
        assertEquals(RepeatMode.ONE_TRACK, read.getRepeatMode());
        assertEquals(1, read.getCurrentTrackIndex());
        AudioItem first = read.getItem(0);
        assertEquals(Arrays.asList("http://h/a.ogg", "A", "An \"item\"", TrackType.REMOTE, "Artist", "Album", "1999"),
                Arrays.asList(first.getFileOrUri(), first.getTitle(), first.getDescription(), first.getTrackType(),
                        first.getArtist(), first.getAlbum(), first.getYear()));
        assertTrue(read.contentEquals(playlist));
        // An artist given as null is read back as null.
        assertEquals(null, read.getItem(1).getArtist());
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileIsNotFound() throws Exception {
        new PlaylistFile().readFile(app, "missing.json");
    }
}
