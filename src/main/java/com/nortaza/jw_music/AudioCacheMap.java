/*
 * In-memory AudioCache keyed by id in a HashMap. It travels between components as a Parcelable and
 * is saved and loaded with write and read. Getters never create entries and fall back to
 * CacheItem.empty(), while setters create entries through entry. AudioCacheLoader uses read to
 * build the map it broadcasts.
 */
package com.nortaza.jw_music;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache as a map of CacheItem by id. The setters make a missing entry; state changes
 * go to the listener. Its files are kept in the app's cache folder, each named by its encoded id.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    /**
     * A shared instance whose setters still add entries, so writing to it changes it for every
     * holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * HashMap order is unspecified, so write and writeToParcel emit entries in no fixed order. The
     * readers rebuild by key, so order does not matter.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * There is at most one listener. setListener replaces it, and null turns notifications off.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create, and the only path that adds keys. Every setter and both readers use it.
     */
    private CacheItem entry(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    private void notifyStatus(String id, CacheState state) {
        if (listener != null) {
            listener.onStatusChanged(id, state);
        }
    }

    @Override
    public CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        // Missing ids get the shared empty item, so only hasEntry tells absence apart from a
        // default entry.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Needs the context that AudioCacheService hands ConnectivityChecker.
     */
    @Override
    public String getCachePath() {
        // The folder path is rebuilt on each call and is not created here.
        return new File(ConnectivityChecker.getContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String id, int progress) {
        // Progress changes alone do not notify the listener.
        entry(id).progress = progress;
    }

    @Override
    public void setItemState(String id, int progress, CacheState state) {
        CacheItem item = entry(id);
        item.progress = progress;
        item.state = state;
        // The listener is told after both fields are set, so it can already read the new progress.
        notifyStatus(id, state);
    }

    @Override
    public void setStatus(String id, CacheState status) {
        entry(id).state = status;
        notifyStatus(id, status);
    }

    @Override
    public void setFilePath(String id, String filePath) {
        entry(id).filePath = filePath;
    }

    @Override
    public void setComplete(String id, boolean complete) {
        entry(id).complete = complete;
    }

    @Override
    public boolean hasEntry(String id) {
        return items.containsKey(id);
    }

    @Override
    public boolean isFileCached(String id) {
        // A missing id answers with the empty item's complete flag.
        return getItem(id).complete;
    }

    @Override
    public CacheState getStatus(String id) {
        return getItem(id).state;
    }

    @Override
    public String getFilePath(String id) {
        return getItem(id).filePath;
    }

    @Override
    public String getFileName(String id) {
        // Uri.encode escapes slashes and other reserved characters, so a uri id becomes one flat
        // file name. For example, a/b becomes a%2Fb.
        return Uri.encode(id);
    }

    @Override
    public String createFilePath(String id) {
        return new File(getCachePath(), getFileName(id)).getPath();
    }

    /**
     * Writes the entries in the form that read takes back.
     */
    void write(DataOutputStream out) throws IOException {
        // The count goes first, so read knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // States are stored by constant name, so reading back needs the same CacheState names.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.complete);
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown state name.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads as an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            // Duplicate ids in the stream merge into one entry, with the last values winning.
            CacheItem item = map.entry(in.readUTF());
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            // Fields are read in exactly the order write emits them.
            item.complete = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.progress);
            out.writeString(item.filePath);
            // The boolean goes as the int 1 or 0, and the creator treats any non-zero value as
            // true.
            out.writeInt(item.complete ? 1 : 0);
        }
    }

    /**
     * Rebuilds the map in the field order writeToParcel uses. The listener is not parcelled, so a
     * received map has none.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readString());
                // valueOf throws IllegalArgumentException for an unknown name, the same as in
                // read.
                item.state = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.filePath = in.readString();
                item.complete = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
