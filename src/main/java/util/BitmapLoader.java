/*
 * Writes a bitmap as a timestamped JPEG into the app's external pictures folder and asks the media
 * scanner to index it. It also decodes a Uri's picture in two passes: first only the size, then
 * with a sample size that brings the longer side to 2048 pixels or less.
 */
package util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Saves a picture (sketch, camera frame) to the app's pictures and decodes large pictures. */
public class BitmapLoader {
    /** Writes the bitmap as a JPEG into the app's pictures folder and has the gallery index it. */
    public static File saveBitmap(Activity activity, Bitmap bitmap) throws FileNotFoundException {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Fails when external storage gives no folder or the folder can't be made; mkdirs only
        // runs when the folder isn't there yet.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new FileNotFoundException("no pictures folder");
        }
        // Millisecond timestamps keep two saves in the same second from overwriting each other.
        String name = "annotation_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
        return file;
    }

    /** Decodes the picture at a reduced size (at most 2048 pixels a side) to save memory. */
    public static Bitmap decodeBitmap(Uri uri, Activity activity) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(uri, activity, options);
        int sample = 1;
        // Doubles the sample until the longer side fits. For a 5000×3000 picture, 5000/2 is 2500,
        // still too big, and 5000/4 is 1250, so sample is 4 and the result is about 1250×750.
        while (Math.max(options.outWidth, options.outHeight) / sample > 2048) {
            sample *= 2;
        }
        // These are fresh options because the bounds pass left inJustDecodeBounds set, and with it
        // set the decode returns no bitmap.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return decode(uri, activity, options);
    }

    private static Bitmap decode(Uri uri, Activity activity, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
