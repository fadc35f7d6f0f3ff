/*
 * Static helpers for stand-by images. They map a content Uri to a gallery media item, read a saved
 * resource id for each device, and open either a chosen image file or a bundled fallback resource.
 */
package com.teltetix.ezdisplay.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaObject;
import com.actions.gallery3d.data.Path;
import app.control.MediaPlayerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class StandByImages {
	
	/**
	 * Returns null if the provider is null, if no image path matches the Uri, or if the object
	 * found is not a MediaItem.
	 */
	public static MediaItem findImageItem(DataManager provider, Uri uri) {
		if (provider != null) {
			Path path = provider.findPathByUri(uri, "image/*");
			if (path != null) {
				MediaObject mediaObject = provider.getMediaObject(path);
				if (mediaObject != null && mediaObject instanceof MediaItem) {
					return (MediaItem) mediaObject;
				}
			}
		}
		return null;
	}

	public static int getStandByImageResId(Bundle savedInstanceState, int defRes) {
		// The key ends with the current device name, so each device keeps its own saved id. defRes
		// is returned when no id is stored.
		return savedInstanceState.getInt("com.teltetix.remote.WifiDisplayFragment.standByImageResID_" + MediaPlayerManager.getInstance().getDeviceInfo().getName(), defRes);
	}

	/**
	 * Falls back to the raw resource when no path is stored or the file cannot be opened. The
	 * caller must close the returned stream.
	 */
	public static InputStream openStandByImage(Context context, int defaultImageResourceId, final String prefsName, final String key) {
		SharedPreferences prefs = context.getSharedPreferences(
				prefsName,
				Context.MODE_PRIVATE);
		try {
			String imagePath = prefs.getString(key, null);
			if (imagePath != null) {
				File file = new File(imagePath);
				return new FileInputStream(file);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return context.getResources().openRawResource(defaultImageResourceId);
	}

}
