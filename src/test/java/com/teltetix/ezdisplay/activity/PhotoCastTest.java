package com.teltetix.ezdisplay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.service2.ServiceBitmask;
import testsupport.StandInReceiver;

/**
 * Job 11: the photo service from the main screen's grid lists the phone's pictures; the one picked
 * opens in the pager and reaches the receiver as JPEG, and so does the next one swiped to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCastTest {
    /** The phone's MediaStore with two pictures, a red and a blue one. */
    public static class Pictures extends ContentProvider {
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
                    row[c] = "_id".equals(projection[c]) ? (Object) (long) (i + 1) : (Object) 0;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(files[(int) android.content.ContentUris.parseId(uri) - 1], ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static File picture(File dir, String name, int color) throws Exception {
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
        try (StandInReceiver receiver = new StandInReceiver()) {
            Pictures.files = new File[]{picture(receiver.out, "red.jpg", Color.RED), picture(receiver.out, "blue.jpg", Color.BLUE)};
            Robolectric.setupContentProvider(Pictures.class, "media");

            Activity activity = receiver.open(ServiceBitmask.ServiceType.SERVICE_PHOTO, android.Manifest.permission.READ_MEDIA_IMAGES);
            GridView grid = findGrid(activity.getWindow().getDecorView());
            assertEquals(2, grid.getAdapter().getCount());
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            StandInReceiver.awaitDrawn(activity, () -> receiver.receiver.getLastJpeg() != null, 10000);
            assertEquals(Color.RED, colorOf(receiver.receiver.getLastJpeg()));

            androidx.viewpager.widget.ViewPager pager = activity.findViewById(com.teltetix.ezcastpro.R.id.pager);
            pager.setCurrentItem(1);
            StandInReceiver.awaitDrawn(activity, () -> colorOf(receiver.receiver.getLastJpeg()) == Color.BLUE, 10000);
        }
    }

    private static int colorOf(byte[] jpeg) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.rgb(Color.red(c) > 128 ? 255 : 0, Color.green(c) > 128 ? 255 : 0, Color.blue(c) > 128 ? 255 : 0);
    }

    static GridView findGrid(android.view.View view) {
        if (view instanceof GridView) return (GridView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                GridView found = findGrid(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
