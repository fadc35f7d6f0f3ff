/*
 * Gives position-based access to bitmaps and URIs from a MediaSet by caching a window of up to 32
 * entries that starts at the requested position. A new window is loaded when a position falls
 * outside the current one. refresh drops the window when the source's data version changes.
 * Content-dirty notices from the source are passed on to the listener set here. close unregisters
 * from the source.
 */
package gallery.window;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;

import com.actions.gallery3d.data.MediaChangeListener;
import com.actions.gallery3d.data.MediaEntry;
import com.actions.gallery3d.data.MediaSet;

import app.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class GalleryImageWindow implements ImageWindow, MediaChangeListener {
    private MediaSet source;
    private MediaChangeListener listener;
    private MediaEntry[] window = new MediaEntry[32];
    private int windowStart, windowEnd;
    /**
     * Starts at -1, so the first refresh sees a changed version and clears the window.
     */
    private long version = -1L;

    public GalleryImageWindow(MediaSet source) {
        this.source = MathUtils.checkNotNull(source);
        this.source.addContentListener(this);
    }

    private void loadWindow(int position) {
        // A position inside [windowStart, windowEnd) reuses the cache. Otherwise the window is
        // reloaded starting exactly at that position, so a forward scan reloads once every 32
        // positions.
        if (position >= windowStart && position < windowEnd) return;

        // Source calls run with this process's identity instead of a binder caller's. The finally
        // block restores the caller's identity even if loading throws.
        long token = Binder.clearCallingIdentity();
        try {
            windowStart = position;
            ArrayList<MediaEntry> entries = source.getMediaItems(windowStart, window.length);
            // windowEnd reflects how many entries came back, so near the end of the set the window
            // is shorter.
            windowEnd = windowStart + entries.size();
            entries.toArray(window);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public synchronized void refresh() {
        long version = source.getDataVersion();
        if (this.version != version) {
            this.version = version;
            windowStart = windowEnd = 0;
            Arrays.fill(window, null);
        }
    }

    @Override
    public void setListener(MediaChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized Bitmap getBitmap(int position) {
        loadWindow(position);
        // A position past the last item leaves an empty window and returns null.
        if (position < windowStart || position >= windowEnd) return null;

        return WidgetBitmaps.loadThumbnail(window[position - windowStart]);
    }

    @Override
    public void close() {
        source.removeContentListener(this);
    }

    @Override
    public synchronized Uri getUri(int position) {
        loadWindow(position);
        if (position < windowStart || position >= windowEnd) return null;

        return window[position - windowStart].getContentUri();
    }

    @Override
    public void onContentDirty() {
        if (listener != null) listener.onContentDirty();
    }

    @Override
    public int size() {
        long token = Binder.clearCallingIdentity();
        try {
            return source.getMediaItemCount();
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }
}
