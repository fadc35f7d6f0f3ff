/*
 * Backs a list view from a MediaItem list that the caller passes in and still holds, and reuses
 * recycled row views. Because the list is kept by reference, changes the caller makes appear once
 * the adapter is told the data changed.
 */
package com.teltetix.iezvu.music.musicitemlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltetix.ezcastpro.R;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.MusicMediaItem;

import java.util.ArrayList;

/** Rows of tracks or playlists: the title, and the artist under it when there is one. */
public class MusicItemListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<MediaItem> items;

    public MusicItemListAdapter(Context context, ArrayList<MediaItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Returns the very list the adapter draws, not a copy, so edits to it change the rows.
     */
    public ArrayList<MediaItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MediaItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        MediaItem item = items.get(position);
        // A track reports its mediaId as the row id. Any other item falls back to its position, so
        // that id changes when rows move.
        return item instanceof MusicMediaItem ? ((MusicMediaItem) item).mediaId : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : inflater.inflate(R.layout.music_list_item, parent, false);
        MediaItem item = items.get(position);
        ((TextView) v.findViewById(R.id.list_item_title)).setText(item.getTitle());
        // Non-track items and tracks without an artist hide the second line. Visibility is set on
        // every bind because a recycled row may still carry the previous row's state.
        String artist = item instanceof MusicMediaItem ? ((MusicMediaItem) item).getArtist() : "";
        TextView description = v.findViewById(R.id.list_item_description);
        description.setText(artist);
        description.setVisibility(artist == null || artist.isEmpty() ? View.GONE : View.VISIBLE);
        return v;
    }
}
