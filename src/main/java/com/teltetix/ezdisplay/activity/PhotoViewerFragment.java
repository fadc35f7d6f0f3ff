/*
 * Shows one zoomable image from a content URI and, when a capture view exists, starts capture once
 * the image is set. The URI comes from the "content_uri" argument, from saved state, or from a
 * picker started from the options menu. onStart loads it with the display matrix saved in
 * onDestroyView, so zoom and pan survive recreation of the view. When there is no URI, a standby
 * image may be started instead. onDestroyView recycles the bitmap and drops the image view.
 */
package com.teltetix.ezdisplay.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.view.CaptureView;
import com.teltetix.ezdisplay.view.SketchView;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import app.util2.StreamingStandby;

import util.BitmapLoader;
import app.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoViewerFragment extends SketchableBaseFragment {
    /**
     * Type prefixes this viewer accepts; it holds only "image".
     */
    public static final ArrayList<String> SUPPORTED_TYPES = new ArrayList<String>();
    private ImageViewTouch imageView;
    private Uri imageUri;
    /**
     * Zoom and pan matrix copied in onDestroyView and passed to the next load. A null value means
     * no saved matrix.
     */
    private Matrix displayMatrix;

    static {
        SUPPORTED_TYPES.add("image");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.photo_viewer;
    }

    /**
     * Recycles the bitmap behind either drawable type, then clears and nulls the view. After this,
     * imageView is null until onCreateView sets it again.
     */
    private void releaseBitmap() {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable d = (BitmapDrawable) drawable;
            d.getBitmap().recycle();
        } else if (drawable instanceof FastBitmapDrawable) {
            FastBitmapDrawable d = (FastBitmapDrawable) drawable;
            d.getBitmap().recycle();
        }
        imageView.clear();
        imageView = null;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: 90, 180 or 270. Any other tag value,
     * including the flipped ones, gives 0, and an IOException is only logged.
     */
    private int getExifRotation(String path) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * On OutOfMemoryError from getBitmap, decoding is retried with BitmapLoader. An
     * OutOfMemoryError from that retry shows the exception dialog. File errors are only logged,
     * and the view is left as imageView.clear() left it.
     */
    private void loadImage(Uri uri, Matrix matrix) {
        try {
            imageView.clear();
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                bitmap = BitmapLoader.decodeBitmap(uri, getActivity());
            }
            // The URI's path is used as a file path for the EXIF lookup.
            int rotation = getExifRotation(uri.getPath());
            if (rotation != 0 && bitmap != null) {
                Matrix rotate = new Matrix();
                rotate.postRotate(rotation);
                // For example, a 4000x3000 bitmap rotated by 90 becomes 3000x4000. createBitmap
                // may return the same object, so the original is recycled only when a new bitmap
                // was actually made.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotate, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
            }
            imageView.setImageBitmap(bitmap, matrix, ImageViewTouchBase.ZOOM_INVALID, ImageViewTouchBase.ZOOM_INVALID);
            if (captureView != null) {
                captureView.startCapture();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            ExceptionAlertDialogFragment dialog = ExceptionAlertDialogFragment
                    .newInstance(getString(R.string.title_exception_dialog) + " - " + e.getClass().getName(), e);
            dialog.show(getFragmentManager(), "ExceptionAlertDialogFragment");
        }
    }

    @Override
    protected void onSketchHide() {
        // Capture stops, and the standby image may start, only when no image is showing. The
        // standby argument defaults to true.
        if (imageView != null && imageView.getDrawable() == null) {
            if (captureView != null) {
                captureView.stopCapture();
            }
            if (getArguments().getBoolean("com.teltetix.remote.WifiDisplayFragment.wantsStandByImage", true)) {
                StreamingStandby.startStandbyImage(getActivity());
            }
        }
    }

    @Override
    protected void onSketchShow(SketchView sketch) {
        if (captureView != null) {
            captureView.startCapture();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the picker started in onOptionsItemSelected, and -1 is the value of
        // Activity.RESULT_OK. Clearing the matrix means the new image loads without the previous
        // zoom and pan.
        if (requestCode == 0 && -1 == resultCode) {
            imageUri = data.getData();
            displayMatrix = null;
            loadImage(imageUri, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The open-file item appears unless the argument is explicitly false.
        if (getArguments().getBoolean("show_open_file_menu_item", true)) {
            inflater.inflate(R.menu.photo_viewer, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("PhotoViewerFragment", "onCreateView");
        View result = super.onCreateView(inflater, container, savedInstanceState);
        Bundle arguments = getArguments();
        imageUri = (Uri) arguments.getParcelable("content_uri");
        // The saved URI overrides the argument, so an image picked earlier survives recreation of
        // the fragment.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("last_visited_uri");
        }
        imageView = (ImageViewTouch) result.findViewById(R.id.imageView);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        return result;
    }

    @Override
    public void onDestroyView() {
        Logger.debug("PhotoViewerFragment", "onDestroyView");
        // The matrix must be copied before releaseBitmap nulls imageView.
        displayMatrix = new Matrix(imageView.getDisplayMatrix());
        releaseBitmap();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.choose_photo) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            try {
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException e) {
                // If no app can handle the picker intent, an error dialog is shown with no title
                // and the exception's message. The item is reported as handled in either case.
                NonCancelableDialogFragment.newInstance(null, e.getLocalizedMessage(), android.R.drawable.ic_dialog_alert)
                        .show(getFragmentManager(), "NonCancelableDialogFragment");
            }
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("last_visited_uri", imageUri);
    }

    @Override
    public void onStart() {
        Logger.debug("PhotoViewerFragment", "onStart");
        super.onStart();
        // Capture is stopped before loading. loadImage starts it again only after the bitmap has
        // been set.
        if (captureView != null) {
            captureView.stopCapture();
        }
        if (imageUri != null) {
            loadImage(imageUri, displayMatrix);
        } else {
            if (getArguments().getBoolean("com.teltetix.remote.WifiDisplayFragment.wantsStandByImage", true)) {
                StreamingStandby.startStandbyImage(getActivity());
            }
        }
    }
}
