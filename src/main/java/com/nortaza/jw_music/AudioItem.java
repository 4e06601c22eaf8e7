/*
 * Immutable value for one playlist track: seven strings and a TrackType set once in the
 * package-private constructor, read through getters and copied across processes as a Parcelable.
 * The TrackType decides which of the asset, share and download checks pass. isSameTrack compares
 * only type, fileOrUri and title, so items that differ in description, artist, album or year still
 * count as the same track.
 */
package com.nortaza.jw_music;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its file or URI is relative to the playlist's asset folder for an asset,
 * a path for a local file, and a URL otherwise; it is also the track's cache id.
 */
public class AudioItem implements Parcelable {

    /**
     * One shared instance returned by empty(); the cache tasks compare tracks against it when the
     * service's current item does not apply.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE, null, null, null);

    private final String fileOrUri;
    private final String title;
    private final String description;
    private final TrackType trackType;
    private final String artist;
    private final String album;
    private final String year;

    AudioItem(String fileOrUri, String title, String description, TrackType trackType, String artist, String album, String year) {
        this.fileOrUri = fileOrUri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The shared item that matches no track.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    public String getFileOrUri() {
        return fileOrUri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public TrackType getTrackType() {
        return trackType;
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

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * A URL that others can open too.
     */
    public boolean hasShareableUri() {
        return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
    }

    /**
     * A remote file that AudioCacheService may download.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * Null-safe: two nulls are the same track, a null and an item are not.
     */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // TextUtils.equals treats two null strings as equal, so items with a null fileOrUri or
        // title can still match.
        return a != null && b != null && a.trackType == b.trackType
                && TextUtils.equals(a.fileOrUri, b.fileOrUri) && TextUtils.equals(a.title, b.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the reads in createFromParcel; trackType travels as its
        // enum name and is rebuilt with valueOf.
        out.writeString(fileOrUri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order:
            // fileOrUri, title, description, type, artist, album, year.
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
