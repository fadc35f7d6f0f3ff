/*
 * A Cast presentation dialog for a remote display that holds a TextureView for video and an
 * ImageView for still pictures and shows one at a time. onCreate inflates the layout, looks up
 * both views and shows the bitmap given to the constructor. The show and display methods may be
 * called from any thread, because their view changes go through runOnMainThread. Back presses are
 * passed to the optional listener.
 */
package com.teltetix.androidkit.ezcast.imp.googlecast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import app.res.LayoutIds;
import app.res.ViewIds;
import com.google.android.gms.cast.CastPresentation;
import app.util.Logger;

import java.io.InputStream;

public class CastPresentationScreen extends CastPresentation {
    private static final String tag = CastPresentationScreen.class.getSimpleName();
    /**
     * Initial picture set in onCreate; it may be null.
     */
    private final Bitmap bitmap;

    public interface BackPressListener {
        public void onBackPressed();
    }

    private BackPressListener backPressListener;
    private TextureView textureView;
    private ImageView imageView;

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread built this
     * object.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private void runOnMainThread(Runnable runnable) {
        if (runnable != null) {
            // On the main thread the work runs at once, keeping its order relative to the caller's
            // code.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            } else {
                // post returns false when the looper is quitting; the work is then dropped and
                // only logged.
                if (!handler.post(runnable)) {
                    Logger.warn(tag, "Cannot post runnable:" + runnable);
                }
            }
        }
    }

    public CastPresentationScreen(Context context, Display display, Bitmap bitmap, BackPressListener backPressListener) {
        super(context, display);
        this.bitmap = bitmap;
        this.backPressListener = backPressListener;

        // Back presses no longer dismiss the dialog, but onBackPressed still notifies the
        // listener.
        setCancelable(false);
    }

    /**
     * Returns null until onCreate has run.
     */
    public TextureView getTextureView() {
        return textureView;
    }

    public void showVideoView() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Both views are assigned in onCreate, so this needs the dialog to have been
                // created first.
                imageView.setVisibility(View.GONE);
                textureView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void displayImage(InputStream in) {
        // Both runnables go through the same handler in order, so the image view is visible before
        // the bitmap is set.
        showImageView();

        // Decoding happens on the calling thread; an undecodable stream gives null, which clears
        // the image view.
        final Bitmap image = BitmapFactory.decodeStream(in);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(image);
            }
        });
    }

    public void showImageView() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                imageView.setVisibility(View.VISIBLE);
                textureView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (backPressListener != null) {
            backPressListener.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain the views looked up below.
        setContentView(LayoutIds.firstLayoutId);

        textureView = (TextureView) findViewById(ViewIds.secondId);
        imageView = (ImageView) findViewById(ViewIds.thirdId);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }


}
