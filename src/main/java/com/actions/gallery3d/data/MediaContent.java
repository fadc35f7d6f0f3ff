package com.actions.gallery3d.data;

import android.net.Uri;

/** Content the data manager resolves for an item: where it can be read. */
public interface MediaContent {
    Uri getContentUri();
}
