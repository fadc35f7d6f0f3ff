package com.teltetix.iezvu.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.GridView;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.media.MediaPlayListService;
import com.teltetix.iezvu.music.TrackListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.service2.ServiceBitmask;
import testsupport.StandInReceiver;

/**
 * Job 14 (video): the grid's video service opens the video picker, which lists the MediaStore's video
 * folders; the video picked in a folder plays on the receiver in the floating player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackListTest.AsyncQueries.class) // a query's result arrives later on the main looper, as on a phone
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
        try (StandInReceiver receiver = new StandInReceiver()) {
            File movies = new File(receiver.out, "Movies");
            Videos.video = new File(movies, "clip.mp4");
            movies.mkdirs();
            Files.write(Videos.video.toPath(), "a short clip".getBytes());
            Robolectric.setupContentProvider(Videos.class, "media");
            ShadowSettings.setCanDrawOverlays(true);
            Intent bind = new Intent(RuntimeEnvironment.getApplication(), MediaPlayListService.class);
            Service list = Robolectric.buildService(MediaPlayListService.class, bind).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), list.onBind(bind));

            Activity cast = receiver.open(ServiceBitmask.ServiceType.SERVICE_VIDEO, android.Manifest.permission.READ_MEDIA_VIDEO,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent picker = shadowOf(cast).getNextStartedActivityForResult().intent;
            assertEquals(VideoSelectActivity.class.getName(), picker.getComponent().getClassName());
            Activity videos = Robolectric.buildActivity(VideoSelectActivity.class, picker).setup().get();
            GridView grid = videos.findViewById(R.id.primary_grid);
            StandInReceiver.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 5000);
            assertEquals(movies, grid.getAdapter().getItem(0));
            grid.performItemClick(null, 0, 0);
            assertEquals(Videos.video, grid.getAdapter().getItem(0));
            grid.performItemClick(null, 0, 0);

            Map<String, ServiceController<? extends Service>> started = new HashMap<>();
            StandInReceiver.await(() -> { // the services the app starts run as on a phone: one instance each
                for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                    final Intent intent = s;
                    started.computeIfAbsent(s.getComponent().getClassName(), name -> Robolectric.buildService(
                            unchecked(() -> Class.forName(name).asSubclass(Service.class)), intent).create()).withIntent(s).startCommand(0, 1);
                }
                return unchecked(() -> !receiver.played().isEmpty());
            }, 15000);
            // the phone serves the file to the receiver, which fetches it
            assertTrue(receiver.played().get(0).matches("http://127\\.0\\.0\\.1:\\d+/clip\\.mp4"));
            StandInReceiver.await(() -> receiver.file("media-1").length() > 0, 5000);
            assertArrayEquals(Files.readAllBytes(Videos.video.toPath()), Files.readAllBytes(receiver.file("media-1").toPath()));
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
