package com.teltetix.ezdisplay.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.service2.ServiceBitmask;
import testsupport.StandInReceiver;

/** Job 19: a sketch drawn over a photo opened from the photo service is saved as a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSketchTest {
    @Test
    public void aSketchOverAPhotoIsSaved() throws Exception {
        try (StandInReceiver receiver = new StandInReceiver()) {
            Bitmap white = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            white.eraseColor(Color.WHITE);
            File photo = new File(receiver.out, "white.jpg");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
                white.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            PhotoCastTest.Pictures.files = new File[]{photo};
            Robolectric.setupContentProvider(PhotoCastTest.Pictures.class, "media");
            Activity activity = receiver.open(ServiceBitmask.ServiceType.SERVICE_PHOTO, android.Manifest.permission.READ_MEDIA_IMAGES);
            GridView grid = PhotoCastTest.shown(activity.getWindow().getDecorView(), GridView.class);
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            StandInReceiver.awaitDrawn(activity, () -> receiver.receiver.getLastJpeg() != null, 10000);

            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            StandInReceiver.await(() -> toolbar.getMenu().findItem(R.id.menu_sketch) != null, 5000);
            toolbar.getMenu().findItem(R.id.menu_sketch).expandActionView();
            StandInReceiver.drawScreen(activity);
            com.teltetix.ezdisplay.view.SketchView sketch = activity.findViewById(R.id.sketchView);
            long t = SystemClock.uptimeMillis();
            int y = sketch.getHeight() / 2;
            sketch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
            sketch.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, sketch.getWidth() / 2, y, 0));
            sketch.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, sketch.getWidth() - 10, y, 0));
            activity.findViewById(R.id.saveButton).performClick();

            File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
            assertEquals(1, saved.length);
            Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
            int onStroke = picture.getPixel(sketch.getWidth() / 2, y);
            int red = activity.getResources().getColor(R.color.pen_babyred);
            assertEquals(Color.red(red), Color.red(onStroke), 24);
            assertEquals(Color.green(red), Color.green(onStroke), 24);
        }
    }
}
