package com.actions.gallery3d.data;

/**
 * Name of a media object in the data layer: "/local/image" for the set of all images,
 * "/local/image/item/&lt;id&gt;" for one image of the MediaStore.
 */
public final class Path {
    public static final String IMAGE_SET = "/local/image";
    private static final String ITEM_PREFIX = IMAGE_SET + "/item/";

    private final String value;

    private Path(String value) {
        this.value = value;
    }

    public static Path fromString(String value) {
        return new Path(value);
    }

    public static Path forItem(long id) {
        return new Path(ITEM_PREFIX + id);
    }

    /** The MediaStore id of an item path, or -1 for a set path. */
    public long getItemId() {
        if (!value.startsWith(ITEM_PREFIX)) {
            return -1;
        }
        try {
            return Long.parseLong(value.substring(ITEM_PREFIX.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && ((Path) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
