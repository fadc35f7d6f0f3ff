package com.actions.gallery3d.data;

/**
 * A reference to one item, kept across reloads of its set: two references are equal when they
 * name the same item.
 */
public final class MediaItem2 {
    private final Path path;

    public MediaItem2(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaItem2 && ((MediaItem2) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
