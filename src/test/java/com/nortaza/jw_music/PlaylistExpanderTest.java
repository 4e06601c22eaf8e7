/*
 * Checks PlaylistExpander against the stub server. Entries of type playlist are replaced in place
 * by the tracks read from the remote .m3u or .pls. An unreachable playlist makes build() return
 * null without counting as cancelled. Playlist.isExpandable reports whether a pair of resource
 * arrays holds any playlist entry.
 */
package com.nortaza.jw_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStub() throws Exception {
        Stub.start();
    }

    @Test
    public void m3uAndPlsEntriesTakeThePlaceOfTheirPlaylistEntry() {
        String[] files = {"a.ogg", Stub.URL + "playlist.m3u", Stub.URL + "playlist.pls", "b.ogg"};
        String[] types = {"asset", "playlist", "playlist", "asset"};
        String[] titles = {"A", "M3U", "PLS", "B"};
        // The titles array is passed as both the titles and the descriptions.
        Playlist playlist = new PlaylistExpander("id", "Title").setTracks(Collections.<AudioItem>emptyList())
                .addTracks(files, titles, titles, types).build();

        // Each playlist entry yields two tracks, so four entries become six, and the asset entries
        // keep the first and last places.
        assertEquals(Arrays.asList("a.ogg", Stub.URL + "download.ogg", Stub.URL + "stream", Stub.URL + "download.ogg",
                Stub.URL + "stream", "b.ogg"), PlaylistManagersTest.uris(playlist));
        AudioItem m3uFile = playlist.getItem(1);
        assertEquals("Remote Tone", m3uFile.getTitle());
        // Only the track read from the M3U carries an artist; the same file read from the PLS
        // (index 3) has none.
        assertEquals("Sample Band", m3uFile.getArtist());
        assertEquals(TrackType.REMOTE, m3uFile.getTrackType());
        assertEquals(TrackType.STREAM, playlist.getItem(2).getTrackType());
        assertEquals("Remote Tone", playlist.getItem(3).getTitle());
        assertNull(playlist.getItem(3).getArtist());
        assertEquals(TrackType.STREAM, playlist.getItem(4).getTrackType());
        assertEquals("Live Stream", playlist.getItem(4).getTitle());
    }

    @Test
    public void anUnreachablePlaylistFailsTheBuild() {
        PlaylistExpander expander = new PlaylistExpander("id", "Title").addTracks(new String[] {Stub.URL + "none.m3u"},
                new String[] {"T"}, new String[] {"D"}, new String[] {"playlist"});
        // A failed build returns null, and isCancelled stays false, which tells an error apart
        // from a cancel.
        assertNull(expander.build());
        assertFalse(expander.isCancelled());
    }

    @Test
    public void onlyAPlaylistEntryMakesTheResourcesExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio77318_track_types, R.array.Audio77318_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio77277_track_types, R.array.Audio77277_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio77255_track_types, R.array.Audio77255_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio77283_track_types, R.array.Audio77283_track_files));
    }
}
