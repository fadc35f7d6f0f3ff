package com.teltetix.iezvu.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.AppHost;
import testsupport.HttpClientTestRunner;

/**
 * Job 14 (music): Music in the main screen's Media menu opens the music screen, whose track list
 * reads the phone's music from MediaStore; a tapped track plays on the receiver.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp", shadows = TrackListTest.AsyncQueries.class)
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
        Map<String, String> options = new HashMap<>();
        try (AppHost host = new AppHost(options)) {
            Media.music = Files.createTempDirectory("Music").toFile();
            Files.write(new File(Media.music, "beta.mp3").toPath(), "second track".getBytes());
            Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            host.launch();
            assertTrue(host.connectFromDeviceList());
            assertTrue(host.openMedia(RuntimeEnvironment.getApplication().getString(R.string.music_icon_text)));

            assertTrue(host.runUntil(h -> h.onScreen("MusicPagerActivity") && h.findText("Beta") != null, 20_000));
            host.click("Beta");
            File log = new File(options.get("out"), "receiver.log");
            assertTrue(host.runUntil(h -> played(log) != null, 10_000));
            assertTrue(played(log).matches("http://127\\.0\\.0\\.1:\\d+/beta\\.mp3")); // served by the phone
            File fetched = new File(log.getParentFile(), "media-1");
            assertTrue(host.runUntil(h -> fetched.length() > 0, 5_000));
            assertArrayEquals("second track".getBytes(), Files.readAllBytes(fetched.toPath()));
        }
    }

    /** The first URL the receiver (its log) was told to play, or null. */
    public static String played(File log) {
        try {
            for (String m : log.exists() ? Files.readAllLines(log.toPath()) : List.<String>of()) {
                if (m.contains(" media ") && m.contains("cmd=play")) return m.replaceAll(".*url=([^,}]*).*", "$1");
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
