/*
 * Shows one image from a content URI in a zoomable view and can push that image to the connected
 * display device as a JPEG. onCreateView picks the URI, taking the saved state over the arguments.
 * It looks up the gallery entry for the image's rotation and starts an asynchronous load sized by
 * computeDecodeSize to the device resolution. The loading flag blocks duplicate requests, and
 * pendingSave records a send asked for while the bitmap is still arriving, so onLoadingComplete
 * can finish it. cleanUp, run from onDestroyView, recycles the shown bitmap, cancels the load and
 * drops the view, so a late callback no longer touches it.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.teltetix.iezvu.app.Application;

import com.actions.gallery3d.data.MediaEntry;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;

import app.util2.ImageLoaderHolder;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import app.util.Logger;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import com.teltetix.iezvu.config.FeatureFlags;

import app.control.MediaPlayerManager;

public class SimplePhotoViewerFragment extends Fragment {
	/**
	 * True from the start of a load request until the loader reports completion, failure or
	 * cancellation.
	 */
	private boolean loading;
	/**
	 * Set when a send is requested before the bitmap has arrived; cleared when a send actually
	 * runs.
	 */
	private boolean pendingSave = false;
	private ProgressBar progressBar;
	private ImageViewTouch imageView;
	private Uri imageUri;
	/**
	 * Reused across sends: created lazily by getJpegBuffer and reset before each compression.
	 */
	private ByteArrayOutputStream jpegBuffer;
	/**
	 * Gallery entry for imageUri, read for its rotation in degrees when sizing and when sending.
	 */
	private MediaEntry mediaItem;

	/**
	 * Frees the native pixels of the shown bitmap before the view is cleared, for both plain and
	 * zoom-library drawables; that bitmap must not be drawn afterwards.
	 */
	private void recycleImage() {
		if (imageView != null) {
			Drawable d = imageView.getDrawable();
			if (d != null) {
				if (d instanceof BitmapDrawable) {
					((BitmapDrawable) d).getBitmap().recycle();
				} else if (d instanceof IBitmapDrawable) {
					((IBitmapDrawable) d).getBitmap().recycle();
				}
			}
			imageView.clear();
		}
	}
	
	private ByteArrayOutputStream getJpegBuffer() {
		if (jpegBuffer == null) {
			// Starts at 1 MiB (512 * 2048 bytes) so a full-quality JPEG usually fits without
			// repeated growth.
			jpegBuffer = new ByteArrayOutputStream(512 * 2048);
		}
		return jpegBuffer;
	}

	private MediaEntry createMediaItem(Uri uri) {
		Application application = (Application) getActivity().getApplication();
		MediaEntry item = StandByImageHelper.getGalleryImage(application.getDataManager(), uri);
		return item;
	}

	// Fits the image into the device resolution, taking the image rotation into account.
	private ImageSize computeDecodeSize(Uri uri) {
		DeviceInfo deviceInfo = MediaPlayerManager.getInstance().getDeviceInfo();
		int[] resolution  = MediaPlayerManager.getInstance().getResolution(deviceInfo);
		int width = resolution[0];
		int height = resolution[1];

		ImageSize defaultImageSize = new ImageSize(width, height, 0);
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		// Reads only the image header, so outWidth and outHeight are filled without allocating
		// pixels; they stay 0 if the stream cannot be opened or decoded, which keeps the
		// device-size default below.
		decodeOptions.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			is = getActivity().getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, decodeOptions);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		if (decodeOptions.outWidth != 0 && decodeOptions.outHeight != 0) {
			float scale = 1.0f;
			int rotation = mediaItem.getRotation();
			// A rotation of 90 or 270 swaps the stored dimensions so the fit is done on the image
			// as it will appear.
			int imgWidth = rotation % 180 == 0 ? decodeOptions.outWidth : decodeOptions.outHeight;
			int imgHeight = rotation % 180 == 0 ? decodeOptions.outHeight : decodeOptions.outWidth;
			if (imgWidth > width) {
				scale = ((float) width) / imgWidth;
			}
			float imgRatio = ((float) imgWidth) / imgHeight;
			float ratio = ((float) width) / height;

			// Example: on a 1920x1080 device a 4000x3000 image first gets 1920/4000 = 0.48, but
			// its ratio 1.33 is below 1.78, so height limits it and the scale becomes 1080/3000 =
			// 0.36, giving 1440x1080. Images smaller than the device keep scale 1.
			if (imgRatio < ratio) {
				if (imgHeight > height) {
					scale = ((float) height) / imgHeight;
				}
			} else {
				if (imgWidth > width) {
					scale = ((float) width) / imgWidth;
				}
			}
			// The rotation travels with the size; the fallback size built earlier carries 0.
			defaultImageSize = new ImageSize((int) (imgWidth * scale), (int) (imgHeight * scale), rotation);
		}
		return defaultImageSize;
	}
	
	private boolean isLoading() {
		return loading;
	}

	private void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Needs onCreateView to have run so imageView and mediaItem are set; the drawable is cast to
	 * IBitmapDrawable as provided by the zoom view.
	 */
	private void sendImageToDevice() {
		Drawable drawable = imageView.getDrawable();
		if (drawable != null) {
			pendingSave = false;
			Bitmap bitmap = ((IBitmapDrawable)drawable).getBitmap();
            getJpegBuffer().reset();
            // The loaded bitmap is in stored orientation, so a rotated copy is compressed and
            // recycled at once, leaving the displayed bitmap untouched.
            if (mediaItem.getRotation() != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(mediaItem.getRotation());
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                rotated.compress(Bitmap.CompressFormat.JPEG, 100, getJpegBuffer());
                if (!rotated.isRecycled()) {
					rotated.recycle();
				}
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, getJpegBuffer());
			}
			// The whole JPEG is copied out of the buffer and handed to the player as a stream,
			// with 0 as the second argument.
			byte[] data = getJpegBuffer().toByteArray();
            ByteArrayInputStream is = new ByteArrayInputStream(data);
			MediaPlayerManager.getInstance().getPlayer().sendImage(is, 0L);
		} else {
			// With no drawable and no load in progress, the request is dropped.
			if (isLoading()) {
				// Image data isn't available yet; send it once loading completes.
				pendingSave = true;
			}
		}
	}

	public void cancelLoading() {
		Logger.log("SimplePhotoViewerFragment", "cancel Loading image");
		if (imageView != null) {
			ImageLoaderHolder.getImageLoader(getActivity()).cancelDisplayTask(imageView);
		}
	}

	public void cleanUp() {
		Logger.log("SimplePhotoViewerFragment", "clean up " + this);
		recycleImage();
		cancelLoading();
		imageView = null;
	}

	/**
	 * If a load is already running, no second one starts; with sendAtOnce it sends now when a
	 * bitmap is shown, or else sets pendingSave so the running load sends when it completes.
	 */
	public void loadImage(boolean sendAtOnce) {
		if (imageUri != null) {
			if (!isLoading()) {
				loading = true;
				ImageSize imageSize = computeDecodeSize(imageUri);
				ImageLoaderHolder.getImageLoader(getActivity()).loadImage(imageUri.toString(), imageSize, new ImageLoadingListener() {

					@Override
					public void onLoadingCancelled(String uri, View view) {
						loading = false;
						hideProgress();
					}

					@Override
					public void onLoadingComplete(String uri, View view,
							Bitmap loadedImage) {
						// Each end callback clears the flag and hides the progress bar so a later
						// loadImage can start a new request.
						loading = false;
						hideProgress();
						if (imageView != null) {
							Matrix initialMatrix = new Matrix();
							imageView.setImageBitmap(loadedImage);
						}

						// Sends when the caller asked for it or a send came in during this load;
						// skipped once cleanUp has dropped the view.
						if (imageView != null && (sendAtOnce || pendingSave)) {
							sendImageToDevice();
						}
					}

					@Override
					public void onLoadingFailed(String uri, View view, FailReason failReason) {
						loading = false;
						hideProgress();
					}

					@Override
					public void onLoadingStarted(String uri,
							View view) {

					}
				});
			} else {
				if (sendAtOnce) {
					sendImageToDevice();
				}
			}
		}
	}
	
	/**
	 * Replaces the URI only when both the old and the new URI are non-null and differ. It recycles
	 * the old bitmap and shows progress but starts no load, so the caller must call loadImage.
	 * progressBar must already exist.
	 */
	public void setImageUri(Uri uri) {
		if (uri != null && imageUri != null && !imageUri.equals(uri)) {
			imageUri = uri;
			recycleImage();
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.log("SimplePhotoViewerFragment", "onCreateView");
		View v = inflater.inflate(R.layout.simple_photo_viewer, container, false);
		// When the fragment is recreated, the URI saved by onSaveInstanceState overrides the
		// argument.
		imageUri = getArguments().getParcelable("content_uri");
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("last_visited_uri");
		}
		mediaItem = createMediaItem(imageUri);
		imageView = (ImageViewTouch) v.findViewById(R.id.imageView);
		if (FeatureFlags.isZoomDisabled()) {
			imageView.setScaleEnabled(false);
		}
		imageView.setDoubleTapEnabled(false);
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);		
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		// Loads without sending; a send is requested later through loadImage(true).
		loadImage(false);
		return v;
	}

	@Override
	public void onDestroyView() {
		Logger.log("SimplePhotoViewerFragment", "onDestroyView");
		// After this, a load that finishes late finds imageView and progressBar null and only
		// resets the loading flag.
		cleanUp();
		progressBar = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("last_visited_uri", imageUri);
	}

	@Override
	public void onStart() {
		Logger.log("SimplePhotoViewerFragment", "onStart");
		super.onStart();
	}

}
