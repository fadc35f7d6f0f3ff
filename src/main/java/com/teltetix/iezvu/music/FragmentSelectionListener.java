/*
 * Declares one callback that hands over a fragment, a list of media items and a Bundle.
 */
package com.teltetix.iezvu.music;

import android.app.Fragment;
import android.os.Bundle;

import com.teltetix.media.item.MediaItem;

import java.util.ArrayList;

public interface FragmentSelectionListener {
	void onPlaylistRequested(Fragment fragmentToLoad, ArrayList<MediaItem> playlist, Bundle extras);
}
