/*
 * Drives SnapPhotoFragment inside a minimal AppCompat host under Robolectric's native graphics. A
 * 200x100 white PNG is written to the cache and opened in the fragment. A horizontal stroke is
 * drawn through touch events, then Apply, Done and the dialog's positive button are clicked in
 * that order. The callback keeps the Bundle handed to onSaved, and the page file is decoded
 * afterwards to check that the stroke was written over it while a corner stays white. The main
 * looper is idled after each step so that work posted by the fragment and the dialog runs before
 * the next check.
 */
package com.teltetix.ezdisplay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.view.ImageViewTouchAndDraw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * EZNote's page editor: a stroke drawn in sketch mode is baked into the page by Apply and written
 * over the page's file by Save; the note comes back with the save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapPhotoEditTest {
    /**
     * Supplies only a themed container with the id main_container for the fragment to be added to;
     * the theme is set before super.onCreate so AppCompat views inflate with it.
     */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(R.id.main_container);
            setContentView(root);
        }
    }

    @Test
    public void drawnStrokeIsSavedIntoThePage() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        File page = new File(host.getCacheDir(), "page.png");
        // The page is half the size of the 400x200 view used below. If the page is scaled by two
        // to fill the view, the touch at view (200, 100) lands on page (100, 50), the pixel
        // checked at the end.
        Bitmap white = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(page)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SnapPhotoFragment fragment = SnapPhotoFragment.newInstance(page, "first page");
        // A one-element array lets the anonymous callback store the Bundle where the test can read
        // it. It stays null if onSaved is never called, and the final note assertion then throws.
        final Bundle[] saved = new Bundle[1];
        fragment.setCallback(new SnapPhotoFragment.EditCallback() {
            @Override public void onSaved(Bundle args) { saved[0] = args; }
            @Override public void onCancel() { }
        });
        host.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, fragment).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        ImageViewTouchAndDraw image = host.findViewById(R.id.imageView);
        // the page is loaded by the image loader's own thread
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds in 20 ms steps, idling the main looper each time so the
        // loaded image posted back to the UI thread is delivered; assertNotNull then reports a
        // timeout.
        while (image.getDrawable() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());
        // Gives the view a fixed 400x200 size so the touch coordinates below map onto a known
        // image area.
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 400, 200);
        shadowOf(Looper.getMainLooper()).idle();

        // Enters sketch mode before the touches so they are taken as a stroke.
        host.findViewById(R.id.drawing_button).performClick();
        long t = SystemClock.uptimeMillis();
        // One stroke along y=100 from x=100 to x=300 sharing one down time; the enabled undo
        // button shows the stroke was recorded.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300, 100, 0));
        assertTrue(host.findViewById(R.id.iv_undo).isEnabled());

        host.findViewById(R.id.textview_edit).performClick(); // Apply: bakes the stroke in
        host.findViewById(R.id.textview_edit).performClick(); // Done: offers to save
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the save confirmation opened by Done; its positive button triggers
        // the file write and the onSaved callback.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The note given to newInstance must come back under "edit note". The width of 200 shows
        // the saved page keeps its own size rather than the view's 400.
        assertEquals("first page", saved[0].getString("edit note"));
        Bitmap result = BitmapFactory.decodeFile(page.getAbsolutePath());
        assertEquals(200, result.getWidth());
        int middle = result.getPixel(100, 50);
        // A red channel below 0xF0 at the middle shows the stroke was drawn there, while (5, 5),
        // far from the stroke, must keep its exact white.
        assertTrue("stroke in the saved page: " + Integer.toHexString(middle), Color.red(middle) < 0xF0);
        assertEquals(Color.WHITE, result.getPixel(5, 5));
    }
}
