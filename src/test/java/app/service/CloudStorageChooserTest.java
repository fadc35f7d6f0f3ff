package app.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.PhotoCastTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import host.AppHost;
import testsupport.HttpClientTestRunner;
import testsupport.StandInReceiver;

/**
 * Job 10 (cloud storage): Cloud storage in the main screen's Media menu offers Dropbox and the phone's
 * own files; the phone's files open the system file picker for pictures, music and video. A picked
 * JPEG is shown and reaches the receiver; a picked text file is refused as damaged or unsupported.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp", shadows = CloudStorageChooserTest.PickedBitmaps.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudStorageChooserTest {
    /** As on a phone, a picked picture's bitmap is decoded from its content (Robolectric's own gives a blank 100x100). */
    @Implements(MediaStore.Images.Media.class)
    public static class PickedBitmaps {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The system picker's documents: each file under its name, its type told by its extension. */
    public static class Documents extends ContentProvider {
        static File dir;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{uri.getLastPathSegment(), new File(dir, uri.getLastPathSegment()).length()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".jpg") ? "image/jpeg" : "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aPickedPhotoIsShownAndAPickedTextIsRefused() throws Exception {
        try (AppHost host = new AppHost()) {
            Context context = RuntimeEnvironment.getApplication();
            Documents.dir = Files.createTempDirectory("documents").toFile();
            PhotoCastTest.picture(Documents.dir, "green.jpg", Color.GREEN);
            Files.write(new File(Documents.dir, "notes.txt").toPath(), "not a picture".getBytes());
            Robolectric.setupContentProvider(Documents.class, "phone.documents");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            host.launch();
            assertTrue(host.connectFromDeviceList());
            assertTrue(host.openMedia(context.getString(R.string.cloud_storage_icon_text)));
            String saf = context.getString(R.string.cloud_storage_saf);
            assertTrue(host.runUntil(h -> h.findText(saf) != null, 10_000));
            host.click(saf);

            Intent picker = picker(host);
            assertArrayEquals(new String[]{"image/*", "audio/*", "video/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            shadowOf(host.current).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://phone.documents/notes.txt")));
            String refused = context.getString(R.string.message_unsupported_corrupted_file);
            assertTrue(host.runUntil(h -> h.findText(refused) != null, 10_000));
            host.click("Ok"); // back to the picker

            picker = picker(host);
            shadowOf(host.current).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://phone.documents/green.jpg")));
            assertTrue(host.runUntil(h -> {
                StandInReceiver.drawScreen(h.current);
                return h.receiver.getLastJpeg() != null && PhotoCastTest.colorOf(h.receiver.getLastJpeg()) == Color.GREEN;
            }, 15_000));
        }
    }

    /** The system file picker, once the cast screen has asked for it. */
    private static Intent picker(AppHost host) throws Exception {
        Intent[] found = new Intent[1];
        assertTrue(host.runUntil(h -> {
            for (ShadowActivity.IntentForResult r; found[0] == null && (r = shadowOf(h.current).getNextStartedActivityForResult()) != null; ) {
                if (Intent.ACTION_OPEN_DOCUMENT.equals(r.intent.getAction())) found[0] = r.intent;
            }
            return found[0] != null && h.onScreen("EzCastActivity");
        }, 20_000));
        return found[0];
    }
}
