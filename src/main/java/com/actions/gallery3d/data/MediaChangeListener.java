package com.actions.gallery3d.data;

/** Told when a media set's content has changed and should be reloaded. */
public interface MediaChangeListener {
    void onContentDirty();
}
