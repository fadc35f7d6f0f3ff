package com.teltetix.iezvu.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.AsyncQueryHandler;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.media.MediaPlayListService;
import com.teltetix.iezvu.music.activity.MusicPagerActivity;
import com.teltetix.iezvu.music.tracklist.TrackListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import app.service2.ServiceBitmask;
import testsupport.StandInReceiver;


/**
 * Job 14 (music): the grid's music service opens the music screen, whose track list reads the phone's
 * music from MediaStore; a tapped track plays on the receiver.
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
        static File music;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            Object[][] rows = {{7L, "Alpha", "Ann", "First", 180000L, new File(music, "alpha.mp3").getPath()},
                    {9L, "Beta", "Bob", "Second", 200000L, new File(music, "beta.mp3").getPath()}};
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

    @Test
    public void aTappedTrackPlaysOnTheReceiver() throws Exception {
        try (StandInReceiver receiver = new StandInReceiver()) {
            Media.music = receiver.file("Music");
            Media.music.mkdirs();
            Files.write(new File(Media.music, "beta.mp3").toPath(), "second track".getBytes());
            Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
            Intent bind = new Intent(RuntimeEnvironment.getApplication(), MediaPlayListService.class);
            Service list = Robolectric.buildService(MediaPlayListService.class, bind).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), list.onBind(bind));

            Activity cast = receiver.open(ServiceBitmask.ServiceType.SERVICE_MUSIC, android.Manifest.permission.READ_MEDIA_AUDIO,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent opened = shadowOf(cast).getNextStartedActivityForResult().intent;
            Activity music = Robolectric.buildActivity(MusicPagerActivity.class, opened).setup().get();
            TrackListFragment tracks = (TrackListFragment) music.getFragmentManager().findFragmentById(R.id.music_page);
            ListView view = tracks.getListView();
            StandInReceiver.await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2, 5000);
            view.performItemClick(null, 1, 9);
            StandInReceiver.await(() -> !unchecked(() -> receiver.played()).isEmpty(), 10000);
            assertTrue(receiver.played().get(0).matches("http://127\\.0\\.0\\.1:\\d+/beta\\.mp3")); // served by the phone
            StandInReceiver.await(() -> receiver.file("media-1").length() > 0, 5000);
            assertArrayEquals("second track".getBytes(), Files.readAllBytes(receiver.file("media-1").toPath()));
        }
    }

    private static <T> T unchecked(java.util.concurrent.Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
