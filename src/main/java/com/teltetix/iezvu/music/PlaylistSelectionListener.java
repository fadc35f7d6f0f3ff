/*
 * Declares one callback that receives a list of media items and an int index.
 */
package com.teltetix.iezvu.music;

import com.teltetix.media.item.MediaItem;

import java.util.ArrayList;

public interface PlaylistSelectionListener {
	void onItemsSelected(ArrayList<MediaItem> playlist, int selectedIndex);	
}
