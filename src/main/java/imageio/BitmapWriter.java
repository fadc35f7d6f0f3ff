package imageio;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes a bitmap over a file, in the format its name gives (.png as PNG, else JPEG). */
public class BitmapWriter {

    public static boolean save(File file, Bitmap bitmap) {
        Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
