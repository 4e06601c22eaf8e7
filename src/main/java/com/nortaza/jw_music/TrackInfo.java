/*
 * Reads an audio file's artist, album and year tags with MediaMetadataRetriever and keeps them as
 * an immutable value. read uses the asset descriptor when one is present, otherwise the path. It
 * returns null on any runtime failure, and TrackInfoCallback2 blanks the dialog fields for a null
 * result.
 */
package com.nortaza.jw_music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; each is null when the file has none.
 */
public class TrackInfo {

    private final String artist;
    private final String album;
    private final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the file at path, or of the asset when one is given; null when they
     * cannot be read.
     */
    static TrackInfo read(String path, AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset takes precedence: path is ignored whenever asset is non-null.
            if (asset != null) {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
            else {
                retriever.setDataSource(path);
            }
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            try {
                // Runs in finally, so the retriever is freed on the success path and on the null
                // return alike.
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
