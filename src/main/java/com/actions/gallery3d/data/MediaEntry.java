/*
 * One MediaStore image: its path and content URI both come from the row id, and the stored
 * orientation is returned as its rotation.
 */
package com.actions.gallery3d.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

/** An image row of MediaStore: its id and its orientation. */
public class MediaEntry extends MediaItem {
    private final long id;
    private final int rotation;

    public MediaEntry(long id, int rotation) {
        super(Path.forItem(id));
        this.id = id;
        this.rotation = rotation;
    }

    @Override
    public Uri getContentUri() {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int getRotation() {
        return rotation;
    }

    /**
     * Builds a new reference from the path on each call, so it compares equal across reloads of
     * the set.
     */
    public MediaItem2 getMediaItem() {
        return new MediaItem2(path);
    }
}
