package app.auth;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * EZNote's pages on disk: one PNG per page in the app's cache folder "eznote" (beside the note's
 * manifest.json). Page files are named by the time they were taken, so name order is page order.
 */
public class EZNoteStorage {

    public static File getEZNoteDir(Context context) {
        File dir = new File(context.getCacheDir(), "eznote");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /** Writes the bitmap as a new page and returns its file, or null if it could not be written. */
    public static File saveSnapshot(Context context, Bitmap bitmap) {
        File dir = getEZNoteDir(context);
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, "snap_" + stamp + ".png");
        for (int i = 1; file.exists(); i++)
            file = new File(dir, "snap_" + stamp + "_" + i + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                throw new IOException("PNG encoding failed");
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return null;
        }
        return file;
    }

    /** Deletes every page and the manifest. */
    public static void clearEZNoteDir(Context context) {
        File[] files = getEZNoteDir(context).listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }
}
