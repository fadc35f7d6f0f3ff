package com.actions.gallery3d.data;

import android.net.Uri;

/** One image of the gallery. */
public abstract class MediaItem extends MediaObject implements MediaContent {
    protected MediaItem(Path path) {
        super(path);
    }

    @Override
    public abstract Uri getContentUri();

    /** Clockwise rotation in degrees that the image is shown with. */
    public abstract int getRotation();
}
