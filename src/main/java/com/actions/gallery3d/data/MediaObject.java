package com.actions.gallery3d.data;

/** Anything the data manager names by a Path: a media set or one item. */
public abstract class MediaObject {
    protected final Path path;

    protected MediaObject(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
