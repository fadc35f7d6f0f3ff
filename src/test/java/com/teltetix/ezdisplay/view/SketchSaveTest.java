/*
 * Puts a SketchView in a bare activity and wires it to a SketchActionProvider, whose action view
 * holds the pen palette. Strokes are fed as synthetic touch events, and the view is drawn onto
 * white bitmaps so its pixels can be read. The tests check that a stroke keeps the pen's colour
 * after JPEG saving and that the eraser clears an earlier stroke. They also check that a 1080x1920
 * view's saved state parcels below 1 MB and redraws the stroke in a new view. Native graphics mode
 * makes drawing really change pixels.
 */
package com.teltetix.ezdisplay.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.SketchActionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import util.BitmapLoader;

/**
 * Job 19: a stroke drawn on the SketchView with the toolbox's pen is saved as a picture; the
 * toolbox's eraser wipes strokes already drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchSaveTest {
    /**
     * Rebuilt in setUp before each test; the saved-state test replaces activity and sketchView
     * with new ones.
     */
    private Activity activity;
    private SketchView sketchView;
    private SketchActionProvider toolbox;
    /**
     * The view from onCreateActionView; the eraser test finds the tool palette inside it.
     */
    private View pens;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        sketchView = new SketchView(activity);
        root.addView(sketchView, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(root);
        // An exact measure and layout at 200x200 size the view without a window pass, so touch
        // coordinates match the render bitmap.
        sketchView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        sketchView.layout(0, 0, 200, 200);
        toolbox = new SketchActionProvider(activity);
        pens = toolbox.onCreateActionView(); // the toolbar's pens, as the sketch menu item shows them
        toolbox.createAccessoryView();
        // The view takes its current tool from this delegate, so the palette's selection decides
        // between pen and eraser.
        sketchView.setDrawingToolDelegate(toolbox);
    }

    /**
     * Sends DOWN, one MOVE at the midpoint and UP along the row y, 10 ms apart; stroke(20, 180,
     * 100) passes through (100, 100), the pixel the tests read.
     */
    private void stroke(float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        sketchView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        sketchView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        sketchView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * The opaque white background makes untouched pixels read as exact white.
     */
    private Bitmap render() {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        sketchView.draw(canvas);
        return bitmap;
    }

    @Test
    public void aStrokeWithTheRedPenIsSavedAsAPicture() throws Exception {
        stroke(20, 180, 100);

        File saved = BitmapLoader.saveBitmap(activity, render());

        assertTrue(saved.getName().endsWith(".jpg"));
        byte[] jpeg = java.nio.file.Files.readAllBytes(saved.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // (100, 100) lies on the stroke's row.
        int onStroke = picture.getPixel(100, 100);
        int red = activity.getResources().getColor(R.color.pen_babyred);
        // JPEG is lossy, so red and green are compared with a tolerance of 24 out of 255.
        assertEquals(Color.red(red), Color.red(onStroke), 24);
        assertEquals(Color.green(red), Color.green(onStroke), 24);
        // (100, 20) is 80 pixels above the stroke. OR-ing 0x0f0f0f sets the low four bits of each
        // channel, so any channel at 0xF0 or above reads as pure white.
        assertEquals(Color.WHITE, picture.getPixel(100, 20) | 0x0f0f0f);
    }

    @Test
    public void theEraserWipesAStrokeAlreadyDrawn() {
        stroke(20, 180, 100);
        // Checked first so the eraser is shown to clear a pixel the pen really changed.
        assertNotEquals(Color.WHITE, render().getPixel(100, 100));

        ((RadioGroup) pens.findViewById(R.id.toolPalette)).check(R.id.eraser);
        // Retraces the first stroke with the eraser now selected; the render is not compressed, so
        // exact white is expected.
        stroke(20, 180, 100);

        assertEquals(Color.WHITE, render().getPixel(100, 100));
    }

    @Test
    public void aFullScreenSketchIsKeptAcrossSavedStateWithinTheTransactionLimit() {
        // a full-HD phone screen
        sketchView.setId(R.id.sketchView);
        // Re-laid out at 1080x1920 so the state is saved from a view of full-HD size.
        sketchView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        sketchView.layout(0, 0, 1080, 1920);
        stroke(20, 180, 100);

        // the activity's state goes to the system in one binder transaction, of at most 1 MB
        SparseArray<Parcelable> viewStates = new SparseArray<>();
        // saveHierarchyState keys the view's state by its id, which is why the id was set; a view
        // without one saves nothing.
        sketchView.saveHierarchyState(viewStates);
        Bundle state = new Bundle();
        state.putSparseParcelableArray("views", viewStates);
        Parcel parcel = Parcel.obtain();
        // Writing the Bundle to a Parcel measures the bytes that would cross the binder; dataSize
        // must stay below 1024 * 1024.
        state.writeToParcel(parcel, 0);
        assertTrue(parcel.dataSize() < 1024 * 1024);

        // the recreated screen shows the stroke again
        parcel.setDataPosition(0);
        // The test's class loader lets the view's own saved-state class be unparceled.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        sketchView = new SketchView(activity);
        // The same id lets restoreHierarchyState find the entry. Restoring comes before the
        // 200x200 layout, and the stroke must still show at (100, 100).
        sketchView.setId(R.id.sketchView);
        root.addView(sketchView, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(root);
        sketchView.restoreHierarchyState(restored.getSparseParcelableArray("views"));
        sketchView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        sketchView.layout(0, 0, 200, 200);
        assertNotEquals(Color.WHITE, render().getPixel(100, 100));
    }
}
