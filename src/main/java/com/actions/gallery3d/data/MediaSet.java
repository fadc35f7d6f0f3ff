/*
 * Keeps all MediaStore images as entries sorted newest first and reloads them lazily. Adding the
 * first listener starts observing the images URI. Each change marks the set dirty and tells every
 * listener, and the next reload queries again and bumps the data version. Readers compare versions
 * to decide whether to fetch again, and getMediaItems hands out copies, so a caller's list does
 * not change on later reloads.
 */
package com.actions.gallery3d.data;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All images of MediaStore, newest first. A change in MediaStore marks the set dirty and tells the
 * listeners; reload() then reads it again under a new data version.
 */
public class MediaSet extends MediaObject {
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final String[] COLUMNS = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION};

    private final ContentResolver resolver;
    private final CopyOnWriteArrayList<MediaChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Change callbacks arrive on the main thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // Set before the listeners run, so a listener that reloads right away gets the new
            // rows.
            dirty = true;
            for (MediaChangeListener listener : listeners) {
                listener.onContentDirty();
            }
        }
    };
    private ArrayList<MediaEntry> entries = new ArrayList<>();
    /**
     * True at start, so the first reload queries even when no observer is registered.
     */
    private boolean dirty = true;
    private long dataVersion;

    MediaSet(Path path, ContentResolver resolver) {
        super(path);
        this.resolver = resolver;
    }

    /** Reads the set again when it changed since the last read; returns the data version. */
    public synchronized long reload() {
        if (dirty) {
            dirty = false;
            ArrayList<MediaEntry> loaded = new ArrayList<>();
            // Images with the same modification time are ordered by the higher id first.
            Cursor cursor = resolver.query(IMAGES, COLUMNS, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC, " + MediaStore.Images.ImageColumns._ID + " DESC");
            // A null cursor still leaves an empty set and a new version.
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        loaded.add(new MediaEntry(cursor.getLong(0), cursor.getInt(1)));
                    }
                } finally {
                    cursor.close();
                }
            }
            entries = loaded;
            dataVersion++;
        }
        return dataVersion;
    }

    public synchronized long getDataVersion() {
        reload();
        return dataVersion;
    }

    public synchronized int getMediaItemCount() {
        return entries.size();
    }

    /** Up to count entries from start; fewer near the end of the set. */
    public synchronized ArrayList<MediaEntry> getMediaItems(int start, int count) {
        // Example: with ten entries, start 8 and count 5 give end 10 and two entries; start 12
        // gives an empty list.
        int end = Math.min(entries.size(), start + count);
        return start >= end ? new ArrayList<MediaEntry>() : new ArrayList<>(entries.subList(start, end));
    }

    /** The item's index, looked up from the hint outwards; -1 when it is not in the set. */
    public synchronized int getIndexOfItem(MediaItem2 item, int hint) {
        // The hint is checked first, so a caller passing the last known index usually avoids the
        // full scan.
        if (hint >= 0 && hint < entries.size() && entries.get(hint).getMediaItem().equals(item)) {
            return hint;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getMediaItem().equals(item)) {
                return i;
            }
        }
        return -1;
    }

    synchronized MediaEntry findEntry(long id) {
        for (MediaEntry entry : entries) {
            if (entry.getPath().getItemId() == id) {
                return entry;
            }
        }
        return null;
    }

    public void addContentListener(MediaChangeListener listener) {
        // The observer is registered only when the first listener is added and unregistered when
        // the last one is removed.
        if (listeners.isEmpty()) {
            resolver.registerContentObserver(IMAGES, true, observer);
        }
        listeners.addIfAbsent(listener);
    }

    public void removeContentListener(MediaChangeListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            resolver.unregisterContentObserver(observer);
        }
    }
}
