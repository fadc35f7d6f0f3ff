package com.actions.gallery3d.data;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The gallery's data layer over MediaStore: names its sets and items by Path and resolves
 * content URIs of images to them.
 */
public class DataManager {
    /** Type bit of images in "type-bits". */
    public static final int INCLUDE_IMAGE = 1;

    private final Context context;
    private MediaSet imageSet;

    public DataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The path of the top set that holds the types asked for; images are the only type here. */
    public String getTopSetPath(int typeBits) {
        return Path.IMAGE_SET;
    }

    public synchronized MediaSet getMediaSet(String path) {
        if (!Path.IMAGE_SET.equals(path)) {
            return null;
        }
        if (imageSet == null) {
            imageSet = new MediaSet(Path.fromString(path), context.getContentResolver());
        }
        return imageSet;
    }

    /** The path of an image's content URI (a MediaStore image), or null for other URIs and types. */
    public Path findPathByUri(Uri uri, String mimeType) {
        if (uri == null || (mimeType != null && !mimeType.startsWith("image/"))) {
            return null;
        }
        String images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
        if (!uri.toString().startsWith(images + "/")) {
            return null;
        }
        try {
            return Path.forItem(ContentUris.parseId(uri));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public MediaObject getMediaObject(Path path) {
        if (path == null) {
            return null;
        }
        if (path.getItemId() < 0) {
            return getMediaSet(path.toString());
        }
        MediaSet set = getMediaSet(Path.IMAGE_SET);
        set.reload();
        return set.findEntry(path.getItemId());
    }

    public MediaItem2 resolveItem(Uri uri, String mimeType) {
        Path path = findPathByUri(uri, mimeType);
        return path == null ? null : new MediaItem2(path);
    }

    public MediaContent getContent(MediaItem2 item) {
        MediaObject object = getMediaObject(item.getPath());
        return object instanceof MediaContent ? (MediaContent) object : null;
    }
}
