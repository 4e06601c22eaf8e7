/*
 * Adapter over a Playlist that setPlaylist can swap, redrawing the list when it does. A null
 * playlist shows no rows. Each row is bound afresh from the track at its position and from
 * Playlist.isCurrentTrack, so a new current track needs notifyDataSetChanged before it is
 * repainted.
 */
package com.nortaza.jw_music;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the title and the description, the current track in
 * bold on a highlighted row. A list position is the playlist index.
 */
public class PlaylistAdapter extends BaseAdapter {

    private static final int CURRENT_TRACK_COLOR = 0xFF2E4A6B;

    private final Context context;
    private final int rowLayoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they follow the playlist order and change after a shuffle.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every call sets the typeface and background for both cases;
        // otherwise a reused row would keep the previous row's current-track look.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentTrack(position);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        title.setText(item.getTitle());
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
        // 0 is a fully transparent color, so other rows show no highlight.
        row.setBackgroundColor(current ? CURRENT_TRACK_COLOR : 0);
        return row;
    }
}
