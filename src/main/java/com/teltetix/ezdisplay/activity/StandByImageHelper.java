/*
 * Static helpers that locate a standby image in three ways: as a gallery entry resolved from a
 * URI, as a stream from a path saved in shared preferences or from a raw resource, or as a
 * resource id stored in fragment arguments for each device.
 */
package com.teltetix.ezdisplay.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaContent;
import com.actions.gallery3d.data.MediaEntry;
import com.actions.gallery3d.data.MediaItem2;

import app.control.MediaPlayerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class StandByImageHelper {
    /**
     * Returns null when the manager is null, when the URI resolves to no image, or when its
     * content is not a MediaEntry.
     */
    public static MediaEntry getGalleryImage(DataManager manager, Uri uri) {
        if (manager!=null) {
            MediaItem2 item = manager.resolveItem(uri, "image/*");
            if (item!=null)
            {
                MediaContent content = manager.getContent(item);
                if (content!=null && content instanceof MediaEntry) {
                    MediaEntry entry = (MediaEntry) content;
                    return entry;
                }
            }
        }
        return null;
    }
    public static InputStream openStandByImage(Context context, int defaultResID, String sharedPreferencesName, String key)
    {
        SharedPreferences shared = context.getSharedPreferences(sharedPreferencesName, 0);
        try {
            // Any failure to read the stored path or open the file falls through to the default
            // resource; the caller must close the returned stream.
            String standbyImagePath = shared.getString(key, null);
            if (standbyImagePath!=null) {
                return new FileInputStream(new File(standbyImagePath));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context.getResources().openRawResource(defaultResID);
    }

    public static int getStandByImageResId(Bundle arguments, int defaultResId) {
        // The key ends with the connected device's name, so each device can carry its own resource
        // id; a missing key yields defaultResId.
        String key = "com.teltetix.remote.WifiDisplayFragment.standByImageResID_"+MediaPlayerManager.getInstance().getDeviceInfo().getName();
        int standByImageResId = arguments.getInt(key, defaultResId);
        return standByImageResId;
    }
}
