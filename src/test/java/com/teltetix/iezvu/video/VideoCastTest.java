package com.teltetix.iezvu.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.music.TrackListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import host.AppHost;
import testsupport.HttpClientTestRunner;

/**
 * Job 14 (video): Videos in the main screen's Media menu opens the video picker, which lists the
 * MediaStore's video folders; the video picked in a folder plays on the receiver in the floating player.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp", shadows = TrackListTest.AsyncQueries.class) // a query's result arrives later on the main looper, as on a phone
public class VideoCastTest {
    /** The phone's MediaStore with one video file. */
    public static class Videos extends ContentProvider {
        static File video;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if (selection.contains("like 'video%'")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) row[i] = "_data".equals(projection[i]) ? video.getPath() : (Object) 1;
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
    public void aPickedVideoPlaysOnTheReceiver() throws Exception {
        Map<String, String> options = new HashMap<>();
        try (AppHost host = new AppHost(options)) {
            File movies = new File(Files.createTempDirectory("phone").toFile(), "Movies");
            Videos.video = new File(movies, "clip.mp4");
            movies.mkdirs();
            Files.write(Videos.video.toPath(), "a short clip".getBytes());
            Robolectric.setupContentProvider(Videos.class, "media");
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            host.launch();
            assertTrue(host.connectFromDeviceList());
            assertTrue(host.openMedia(RuntimeEnvironment.getApplication().getString(R.string.video_icon_text)));

            // the picker lists the folder; the folder lists the video
            for (String shown : new String[]{"Movies", "clip.mp4"}) {
                assertTrue(shown, host.runUntil(h -> h.onScreen("VideoSelectActivity") && h.findText(shown) != null, 20_000));
                host.click(shown);
            }
            File log = new File(options.get("out"), "receiver.log");
            assertTrue(host.runUntil(h -> TrackListTest.played(log) != null, 15_000));
            // the phone serves the file to the receiver, which fetches it
            assertTrue(TrackListTest.played(log).matches("http://127\\.0\\.0\\.1:\\d+/clip\\.mp4"));
            File fetched = new File(log.getParentFile(), "media-1");
            assertTrue(host.runUntil(h -> fetched.length() > 0, 5_000));
            assertArrayEquals(Files.readAllBytes(Videos.video.toPath()), Files.readAllBytes(fetched.toPath()));
        }
    }
}
