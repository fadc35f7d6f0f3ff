package app.auth;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Keeps the live camera's frozen frame on disk across an activity restart (the Bundle holds only a flag). */
public class LastFrameCache {

    private static final String FILE_NAME = "live_cam_last_frame.jpg";

    public static void save(Context context, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), FILE_NAME);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
    }

    /** The saved frame, or null when none was saved. */
    public static File getCachedFile(Context context) {
        File file = new File(context.getCacheDir(), FILE_NAME);
        return file.isFile() ? file : null;
    }
}
