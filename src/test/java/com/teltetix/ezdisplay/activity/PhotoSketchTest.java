/*
 * Loads one white picture through PhotoCastTest's provider and casts it. It then opens Sketch from
 * the toolbar, picks the dark blue pen, draws a horizontal stroke through the middle of the sketch
 * view and saves. It checks that the single saved picture has the pen colour on the stroke and
 * that the receiver's frame shows it at the matching scaled point. tap reaches views by content
 * description, the way a user picks them, and colours are compared with a tolerance of 24 per
 * channel because JPEG shifts them.
 */
package com.teltetix.ezdisplay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import host.AppHost;
import testsupport.HttpClientTestRunner;

/** Job 19: a sketch drawn over a photo with the toolbar's pen is saved as a picture and cast in that pen's colour. */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSketchTest {
    @Test
    public void theToolbarPenColoursTheSavedAndTheCastSketch() throws Exception {
        try (AppHost host = new AppHost()) {
            // Pictures.files is static, so it is reset here to one white picture; on white, the
            // blue stroke is easy to tell apart.
            PhotoCastTest.Pictures.files = new File[]{PhotoCastTest.picture(Files.createTempDirectory("pictures").toFile(), "white.jpg", Color.WHITE)};
            Robolectric.setupContentProvider(PhotoCastTest.Pictures.class, "media");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
            host.launch();
            assertTrue(host.connectFromDeviceList());
            assertTrue(host.openMedia(RuntimeEnvironment.getApplication().getString(R.string.photo_icon_text)));
            assertTrue(host.runUntil(h -> h.onScreen("EzCastActivity") && PhotoCastTest.shown(h.current.getWindow().getDecorView(), GridView.class) != null
                    && PhotoCastTest.shown(h.current.getWindow().getDecorView(), GridView.class).getChildCount() == 1, 20_000));
            GridView grid = PhotoCastTest.shown(host.current.getWindow().getDecorView(), GridView.class);
            grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
            // The photo is cast before sketching starts; the later poll then waits for the
            // receiver's frame to show the stroke.
            assertTrue(host.runUntil(h -> PhotoCastTest.drawn(h) && h.receiver.getLastJpeg() != null, 10_000));

            // the toolbar's Sketch, its dark blue pen, a stroke across the photo, then Save
            View toolbar = host.findView(R.id.toolbar);
            // Polled because tap returns false until a matching view is visible.
            assertTrue(host.runUntil(h -> tap(toolbar, h.current.getString(R.string.menu_sketch)), 5_000));
            assertTrue(host.runUntil(h -> tap(toolbar, h.current.getString(R.string.sketch_pen_darkblue)), 5_000));
            View sketch = host.findView(R.id.sketchView);
            long t = SystemClock.uptimeMillis();
            int x = sketch.getWidth() / 2, y = sketch.getHeight() / 2;
            // The stroke runs from x = 10 to width - 10 along the vertical centre and passes the
            // centre point (x, y), where both checks sample.
            sketch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
            sketch.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
            sketch.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, sketch.getWidth() - 10, y, 0));
            assertTrue(tap(host.current.getWindow().getDecorView(), host.current.getString(R.string.sketch_save)));

            // The app's Pictures folder must hold exactly one file, the saved sketch.
            File[] saved = host.current.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
            assertEquals(1, saved.length);
            // The saved file is sampled at the sketch view's own centre coordinates, so it is read
            // in view space, pixel for pixel.
            int blue = host.current.getColor(R.color.pen_darkblue), onStroke = BitmapFactory.decodeFile(saved[0].getPath()).getPixel(x, y);
            assertTrue(Integer.toHexString(onStroke), near(blue, onStroke));
            assertTrue(host.runUntil(h -> {
                PhotoCastTest.drawn(h);
                // The receiver's frame can have a different size, so the centre point is scaled:
                // with a 400-pixel-wide view and an 800-pixel-wide frame, x = 200 maps to 400.
                Bitmap frame = BitmapFactory.decodeByteArray(h.receiver.getLastJpeg(), 0, h.receiver.getLastJpeg().length);
                return near(blue, frame.getPixel(x * frame.getWidth() / sketch.getWidth(), y * frame.getHeight() / sketch.getHeight()));
            }, 10_000));
        }
    }

    /** Taps the shown view that the word describes (its content description), as a user does; false if none shows. */
    private static boolean tap(View root, String word) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : views) {
            // getGlobalVisibleRect returns false for a view that lies entirely outside the visible
            // area, so only a view the user could see is clicked, and the first such match is
            // used.
            if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
                view.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * True when each RGB channel is within 24 of the given colour; alpha is ignored. For example,
     * colour (20, 40, 120) and pixel (30, 35, 140) differ by 10, 5 and 20, so they match.
     */
    private static boolean near(int color, int pixel) {
        return Math.abs(Color.red(color) - Color.red(pixel)) <= 24 && Math.abs(Color.green(color) - Color.green(pixel)) <= 24
                && Math.abs(Color.blue(color) - Color.blue(pixel)) <= 24;
    }
}
