package provider;

import com.teltetix.media.item.MediaItem;

import java.util.ArrayList;

/**
 * The items a media source plays, in order.
 */
public interface PlaylistProvider {
    ArrayList<MediaItem> getItems();

    MediaItem getItem(int index);

    int size();
}
