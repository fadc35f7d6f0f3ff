package com.teltetix.iezvu.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.teltetix.iezvu.music.tracklist.TrackListFragment;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.MusicMediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

import java.util.ArrayList;

/**
 * Job 14 (music): the track list reads the phone's music from MediaStore and a tapped track hands
 * the whole list with its index to the host (the music screen, which plays it on the receiver).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackListTest.AsyncQueries.class)
public class TrackListTest {
    /** As on a phone, a query's result arrives later on the handler's looper (Robolectric's own answers at once). */
    @Implements(AsyncQueryHandler.class)
    public static class AsyncQueries {
        @RealObject AsyncQueryHandler real;

        @Implementation
        protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String orderBy) {
            WeakReference<ContentResolver> resolver = ReflectionHelpers.getField(real, "mResolver");
            Cursor cursor = resolver.get().query(uri, projection, selection, selectionArgs, orderBy);
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(real, "onQueryComplete",
                    ClassParameter.from(int.class, token), ClassParameter.from(Object.class, cookie),
                    ClassParameter.from(Cursor.class, cursor)));
        }
    }

    /** The phone's MediaStore with two music tracks, answering in the projection's column order. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            Object[][] rows = {{7L, "Alpha", "Ann", "First", 180000L, "/sdcard/Music/alpha.mp3"},
                    {9L, "Beta", "Bob", "Second", 200000L, "/sdcard/Music/beta.mp3"}};
            for (Object[] r : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    row[i] = col.equals(MediaStore.Audio.Media._ID) ? r[0] : col.equals(MediaStore.Audio.Media.TITLE) ? r[1]
                            : col.equals(MediaStore.Audio.Media.ARTIST) ? r[2] : col.equals(MediaStore.Audio.Media.ALBUM) ? r[3]
                            : col.equals(MediaStore.Audio.Media.DURATION) ? r[4] : r[5];
                }
                c.addRow(row);
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    public static class Host extends Activity implements PlaylistSelectionListener {
        ArrayList<MediaItem> played;
        int index = -1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(android.R.id.content + 1);
            setContentView(root);
        }

        @Override
        public void onItemsSelected(ArrayList<MediaItem> playlist, int selectedIndex) {
            played = playlist;
            index = selectedIndex;
        }
    }

    @Test
    public void listsMediaStoreTracksAndPlaysFromTheTappedOne() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TrackListFragment list = new TrackListFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content + 1, list).commitNow();
        ListView view = list.getListView();
        long end = System.currentTimeMillis() + 5000;
        while ((view.getAdapter() == null || view.getAdapter().getCount() == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, view.getAdapter().getCount());
        view.performItemClick(null, 1, 9);
        assertEquals(1, host.index);
        assertEquals("Beta", host.played.get(1).getTitle());
        assertEquals(9L, ((MusicMediaItem) host.played.get(1)).mediaId);
        assertEquals("Bob", ((MusicMediaItem) host.played.get(1)).getArtist());
    }
}
