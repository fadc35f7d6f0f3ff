/*
 * Serves two solid-colour JPEGs through a ContentProvider registered under the media authority.
 * The test opens Photos from the app's media menu against AppHost's receiver, picks the first
 * picture in the grid and swipes the pager to the second. It checks that the receiver's last JPEG
 * turns red and then blue. PhotoSketchTest reuses the helpers picture, drawn, colorOf and shown.
 * Pictures.files is static state that each test must set before it registers the provider.
 */
package com.teltetix.ezdisplay.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import host.AppHost;
import testsupport.HttpClientTestRunner;
import testsupport.StandInReceiver;

/**
 * Job 11: Photos in the main screen's Media menu lists the phone's pictures; the one picked
 * opens in the pager and reaches the receiver as JPEG, and so does the next one swiped to.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCastTest {
    /** The phone's MediaStore with two pictures, a red and a blue one. */
    public static class Pictures extends ContentProvider {
        /**
         * Set by each test before the provider is registered; the row for files[i] gets id i + 1.
         */
        static File[] files;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < files.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // Both branches are cast to Object so the conditional does no numeric
                    // promotion; _id stays a Long and the other columns an Integer 0.
                    row[c] = "_id".equals(projection[c]) ? (Object) (long) (i + 1) : (Object) 0;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Maps the URI's trailing id back to its file, so id 1 opens files[0]; an id outside
            // 1..files.length throws ArrayIndexOutOfBoundsException.
            return ParcelFileDescriptor.open(files[(int) android.content.ContentUris.parseId(uri) - 1], ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Every item reports image/jpeg; insert returns null, and delete and update report 0 rows.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes a 64 x 48 picture filled with one colour as JPEG at quality 90 into dir and returns
     * the file.
     */
    public static File picture(File dir, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void twoPhotosFromThePagerArriveAsJpeg() throws Exception {
        try (AppHost host = new AppHost()) {
            File dir = Files.createTempDirectory("pictures").toFile();
            Pictures.files = new File[]{picture(dir, "red.jpg", Color.RED), picture(dir, "blue.jpg", Color.BLUE)};
            // MediaStore content URIs use the media authority, so the app's picture queries and
            // file opens reach Pictures.
            Robolectric.setupContentProvider(Pictures.class, "media");
            // Granted before launch, so the app can read the pictures without asking.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
            host.launch();
            assertTrue(host.connectFromDeviceList());
            assertTrue(host.openMedia(RuntimeEnvironment.getApplication().getString(R.string.photo_icon_text)));

            // the first of the two pictures shown in the grid, then a swipe to the next
            assertTrue(host.runUntil(h -> h.onScreen("EzCastActivity") && shown(h.current.getWindow().getDecorView(), GridView.class) != null
                    && shown(h.current.getWindow().getDecorView(), GridView.class).getChildCount() == 2, 20_000));
            // The grid is looked up again after the wait; it has exactly two children, one per
            // provider row.
            GridView grid = shown(host.current.getWindow().getDecorView(), GridView.class);
            // Clicking the first cell with its adapter id opens the red picture in the pager.
            grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
            // drawn redraws the current window on each poll; the test passes once the receiver
            // holds a JPEG whose centre reads as pure red.
            assertTrue(host.runUntil(h -> drawn(h) && h.receiver.getLastJpeg() != null && colorOf(h.receiver.getLastJpeg()) == Color.RED, 10_000));
            shown(host.current.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1);
            // After setCurrentItem(1), the last JPEG must turn blue, which shows the second
            // picture was sent as well.
            assertTrue(host.runUntil(h -> drawn(h) && colorOf(h.receiver.getLastJpeg()) == Color.BLUE, 10_000));
        }
    }

    /**
     * Draws the current activity's screen through StandInReceiver.drawScreen and always returns
     * true, so it can lead a && chain purely for that side effect.
     */
    static boolean drawn(AppHost host) {
        StandInReceiver.drawScreen(host.current);
        return true;
    }

    /**
     * Decodes the JPEG and snaps each channel of the centre pixel to 0 or 255 at a threshold of
     * 128, which absorbs JPEG error. For example, a pixel (250, 6, 3) becomes Color.RED.
     */
    public static int colorOf(byte[] jpeg) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.rgb(Color.red(c) > 128 ? 255 : 0, Color.green(c) > 128 ? 255 : 0, Color.blue(c) > 128 ? 255 : 0);
    }

    /** The first shown view of this type in the window. */
    static <T extends View> T shown(View view, Class<T> type) {
        // The search is depth-first in child order: a view that is not shown hides its whole
        // subtree, and the first match wins.
        if (!view.isShown()) return null;
        if (type.isInstance(view)) return type.cast(view);
        // The loop condition also checks for ViewGroup, so a plain view ends the search without
        // iterating.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = shown(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
