/*
 * Wraps a list of items as a PlaylistProvider, and every read goes straight to the list it was
 * given.
 */
package com.teltetix.media.items;

import com.teltetix.media.item.MediaItem;

import java.util.ArrayList;

import provider.PlaylistProvider;

/**
 * A fixed list of items handed to a media source.
 */
public class MediaItemList implements PlaylistProvider {
    private final ArrayList<MediaItem> items;

    public MediaItemList(ArrayList<MediaItem> items) {
        // The given list is kept, not copied, so later changes by its owner show through. A null
        // list becomes an empty one, so size() returns 0 instead of throwing.
        this.items = items != null ? items : new ArrayList<MediaItem>();
    }

    @Override
    public ArrayList<MediaItem> getItems() {
        return items;
    }

    @Override
    public MediaItem getItem(int index) {
        // An index outside 0 to size()-1 throws IndexOutOfBoundsException.
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
