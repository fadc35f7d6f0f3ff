/*
 * Helpers for standby images. They open the image stream, preferring a file path saved in shared
 * preferences and falling back to a bundled raw resource. They also push an input stream to a
 * receiver on a background thread, resolve a content Uri to a gallery MediaItem, and read a
 * resource id from fragment arguments. Each method is static and keeps no state between calls.
 */
package com.teltetix.ezdisplay.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.actions.gallery3d.data.DataManager;
import com.actions.gallery3d.data.MediaItem;
import com.actions.gallery3d.data.MediaObject;
import com.actions.gallery3d.data.Path;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.stream.StreamHelper;
import com.teltetix.stream.StreamPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StandbyImageUtils {

    public static void sendStreamToDevice(final InputStream inStream, final DeviceInfo deviceInfo, final Context ctx) {
    }

    public static void sendStreamAsync(final InputStream inStream, final String ip, final String password, final int port) {
        // With a null password nothing is started and the stream is left untouched.
        if (password != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Connecting happens on the new thread, so the caller returns at once and
                    // never learns whether sending worked; a null player ends the thread without
                    // playing.
                    StreamPlayer player = StreamHelper.connect(ip, password,port);
                    if (player == null)
                        return;

                    try {
                        player.play(inStream);
                    } catch (final IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (final Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs after a normal finish or any caught exception, so the player is
                        // closed either way; errors are only printed, never rethrown.
                        StreamHelper.close(player);
                    }
                }
            }).start();
        }
    }

    public static MediaItem loadImageFromUri(final DataManager galleryModel, final Uri selectedImageUri) {
        if (galleryModel != null) {
            // A missing model, an unmatched Uri or a non-MediaItem object all end in null.
            final Path mediaItem = galleryModel.findPathByUri(selectedImageUri, "image/*");

            if (mediaItem != null) {
                final MediaObject mediaObject = galleryModel.getMediaObject(mediaItem);
                if (mediaObject != null && mediaObject instanceof MediaItem) {
                    return (MediaItem) mediaObject;
                }
            }
        }
        return null;
    }

    public static int getStandByImageResId(final Bundle args, final int defaultResId) {
        // Args must not be null; the default id is returned when the key is absent.
        return args.getInt("com.teltetix.remote.WifiDisplayFragment.standByImageResID", defaultResId);
    }

    public static InputStream openStandByImage(Context ctx, int defaultResId, String prefName, String prefKeyShownFile) {
        {
            InputStream inStream = null;
            final SharedPreferences pref = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            try {
                // A null path means no file was saved; a missing or unreadable file is caught here
                // and the code falls through to the resource.
                String path = pref.getString(prefKeyShownFile, null);
                if (path != null)
                    inStream = new FileInputStream(new File(path));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (inStream != null)
                return inStream;
            // Fall back to the bundled raw resource
            final Resources resources = ctx.getResources();
            // The caller owns the returned stream and must close it; an invalid id throws
            // Resources.NotFoundException.
            return resources.openRawResource(defaultResId);
        }
    }
}
