/*
 * Position-indexed read access to a set of images, with change notification. refresh updates
 * cached state and close ends use.
 */
package gallery.window;

import android.graphics.Bitmap;
import android.net.Uri;

import com.actions.gallery3d.data.MediaChangeListener;

public interface ImageWindow {
    void refresh();

    void setListener(MediaChangeListener listener);

    Bitmap getBitmap(int position);

    void close();

    Uri getUri(int position);

    int size();
}
