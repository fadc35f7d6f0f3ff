package com.teltetix.iezvu.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.teltetix.ezdisplay.service.MediaPlayerWindow;
import com.teltetix.media.item.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.AppHost;
import testsupport.HttpClientTestRunner;

/**
 * Job 14: Videos in the main screen's Media menu lists the MediaStore's video folders; a video picked
 * in a folder plays on the receiver in the floating player, then the folder's next one. Back on the
 * main screen, Music opens the music screen, whose track list reads the phone's music from
 * MediaStore; a tapped track plays on the receiver and the floating player lists the tracks.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp", shadows = TrackListTest.AsyncQueries.class)
public class TrackListTest {
    /** As on a phone, a query's result arrives later on the handler's looper (Robolectric's own answers at once). */
    @Implements(AsyncQueryHandler.class)
    public static class AsyncQueries {
        /**
         * The handler being shadowed; its fields and onQueryComplete are reached through it.
         */
        @RealObject AsyncQueryHandler real;

        @Implementation
        protected void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String orderBy) {
            WeakReference<ContentResolver> resolver = ReflectionHelpers.getField(real, "mResolver");
            // The query itself runs at once on the calling thread; only the result callback is
            // deferred.
            Cursor cursor = resolver.get().query(uri, projection, selection, selectionArgs, orderBy);
            // Typed ClassParameters let reflection match onQueryComplete(int, Object, Cursor)
            // exactly.
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(real, "onQueryComplete",
                    ClassParameter.from(int.class, token), ClassParameter.from(Object.class, cookie),
                    ClassParameter.from(Cursor.class, cursor)));
        }
    }

    /** The phone's MediaStore: two videos in Movies, three music tracks, answering in the projection's column order. */
    public static class Media extends ContentProvider {
        /**
         * Static because setupContentProvider builds the provider itself; the test sets both
         * folders before registering it.
         */
        static File music, movies;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // Paths ending in /file are the files table; only a selection containing like 'video%'
            // yields rows, otherwise the cursor comes back empty.
            if (uri.getPath().endsWith("/file")) { // the video picker's query of video files
                for (String video : selection.contains("like 'video%'") ? new String[]{"one.mp4", "two.mp4"} : new String[0]) {
                    Object[] row = new Object[projection.length];
                    // Every column except _data gets the integer 1; _data gets the video's path
                    // under movies.
                    for (int i = 0; i < projection.length; i++) row[i] = "_data".equals(projection[i]) ? new File(movies, video).getPath() : (Object) 1;
                    c.addRow(row);
                }
                return c;
            }
            // Each row holds id, title, artist, album, duration in ms and path.
            Object[][] rows = {{7L, "Alpha", "Ann", "First", 180000L, new File(music, "alpha.mp3").getPath()},
                    {9L, "Beta", "Bob", "Second", 200000L, new File(music, "beta.mp3").getPath()},
                    {11L, "Gamma", "Gil", "Third", 210000L, new File(music, "gamma.mp3").getPath()}};
            for (Object[] r : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    // Any unmatched column falls through to the path. For the projection {_id,
                    // title, _data}, the Beta row comes out as 9, Beta and the path of beta.mp3.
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
    public void videosThenATappedTrackPlayOnTheReceiver() throws Exception {
        Map<String, String> options = new HashMap<>();
        // The same map later yields out, the receiver's output folder, which is read below.
        options.put("duration", "2"); // the receiver's media end after 2 s
        try (AppHost host = new AppHost(options)) {
            // Movies sits inside a fresh folder so the picker shows a folder named Movies; only
            // gamma.mp3 is written because it is the only track played.
            Media.movies = new File(Files.createTempDirectory("phone").toFile(), "Movies");
            Media.music = Files.createTempDirectory("Music").toFile();
            Media.movies.mkdirs();
            Files.write(new File(Media.movies, "one.mp4").toPath(), "the first clip".getBytes());
            Files.write(new File(Media.movies, "two.mp4").toPath(), "the second clip".getBytes());
            Files.write(new File(Media.music, "gamma.mp3").toPath(), "third track".getBytes());
            // Registered under MediaStore's authority so the app's media queries reach Media.
            Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
            // Lets the floating player window show.
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO,
                    android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            host.launch();
            assertTrue(host.connectFromDeviceList());
            // Kept so the host can return to the main screen once the video screens close.
            Activity main = host.current;
            assertTrue(host.openMedia(RuntimeEnvironment.getApplication().getString(R.string.video_icon_text)));

            // the picker lists the folder; the folder lists the videos; the first plays, then the second
            for (String shown : new String[]{"Movies", "one.mp4"}) {
                assertTrue(shown, host.runUntil(h -> h.onScreen("VideoSelectActivity") && h.findText(shown) != null, 20_000));
                host.click(shown);
            }
            File out = new File(options.get("out"));
            // A non-empty media-2 means the receiver fetched a second file, which happens only
            // after the first one ended (2 s) and the next was sent.
            assertTrue(host.runUntil(h -> new File(out, "media-2").length() > 0, 20_000));
            List<String> played = host.received("cmd=play");
            // Both URLs point at the phone's own server on loopback, on any port.
            assertTrue(played.get(0).matches(".*url=http://127\\.0\\.0\\.1:\\d+/one\\.mp4.*")); // served by the phone
            assertTrue(played.get(1).matches(".*url=http://127\\.0\\.0\\.1:\\d+/two\\.mp4.*"));
            while (!host.current.isFinishing()) host.current.onBackPressed();
            // The back-press loop leaves host.current on a finishing activity, so it is reset to
            // the main screen.
            host.current = main;

            assertTrue(host.openMedia(RuntimeEnvironment.getApplication().getString(R.string.music_icon_text)));
            assertTrue(host.runUntil(h -> h.onScreen("MusicPagerActivity") && h.findText("Gamma") != null, 20_000));
            host.click("Gamma");
            // Any play command whose URL names gamma.mp3 counts.
            assertTrue(host.runUntil(h -> h.received("cmd=play").stream().anyMatch(m -> m.contains("/gamma.mp3")), 10_000));
            // the floating player lists the tracks
            ListView list = host.service(MediaPlayerWindow.class).getWindow(0).findViewById(R.id.now_playing_list);
            // Three items in the provider's order Alpha, Beta, Gamma, so Gamma sits at index 2.
            assertTrue(host.runUntil(h -> list.getAdapter() != null && list.getAdapter().getCount() == 3
                    && "Gamma".equals(((MediaItem) list.getAdapter().getItem(2)).getName()), 5_000));
            // the receiver fetched each file the phone served, byte for byte
            assertTrue(host.runUntil(h -> fetched(out).containsAll(List.of("the first clip", "the second clip", "third track")), 5_000));
        }
    }

    /** What the receiver fetched (media-1, media-2, ...), as text. */
    private static List<String> fetched(File out) {
        // Reads media-1, media-2 and so on, stopping at the first index with no file; with three
        // files it returns their three texts in that order.
        List<String> fetched = new ArrayList<>();
        try {
            for (int i = 1; new File(out, "media-" + i).exists(); i++) fetched.add(new String(Files.readAllBytes(new File(out, "media-" + i).toPath())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return fetched;
    }
}
