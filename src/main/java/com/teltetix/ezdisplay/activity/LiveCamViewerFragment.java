/*
 * Shows a live camera preview, forwards its frames to a cast display, and lets the user freeze the
 * latest frame and draw on it. startPreview opens the camera held for the chosen facing, picks a
 * preview size from a saved quality setting, and starts a PreviewDisplay. onPreviewFrame passes
 * correctly sized NV21 frames to a FramePipeline, whose listener keeps the latest frame in
 * previewData. freezePreview turns that kept frame into a bitmap, releases the camera and shows
 * the capture view; resumePreview reverses this. Lifecycle and display-listener callbacks stop and
 * restart the camera around these two states, and showingLastFrame decides which path each of them
 * takes.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import app.auth.LastFrameCache;
import app.auth.PreviewDisplay;
import util.BitmapLoader;
import app.common.FpsCounter;
import app.control.MediaPlayerManager;
import app.encoding.Frame;
import app.encoding.FramePipeline;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;
import app.mirror2.ApiManager;
import app.util2.DrawableUtils;
import app.util2.StreamingStandby;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.view.CaptureView;
import com.teltetix.ezdisplay.view.PreviewFrameLayout;
import com.teltetix.ezdisplay.view.SketchView;
import com.android.camera.FocusManager;
import com.android.camera.ui.FaceView;
import com.android.camera.ui.RotateLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jcodec.common.model.Size;

/**
 * Acts as its own preview callback, touch handler, focus-manager host, autofocus callback and
 * display/device listener, so camera, focus and cast events all arrive at this one object and
 * share its fields.
 */
public class LiveCamViewerFragment extends Fragment implements Camera.PreviewCallback, View.OnTouchListener, FocusManager.Listener, Camera.AutoFocusCallback, DisplayApi.DisplayListener, ApiManager.DeviceListener {

    /**
     * Ids dispatched in onOptionsItemSelected; the autofocus and quality entries are added in code
     * by onCreateOptionsMenu rather than inflated from a menu resource.
     */
    private static final int MENU_ITEM_SWITCH = 430;
    private static final int MENU_ITEM_AUTOFOCUS = 431;
    private static final int MENU_ITEM_QUALITY_LOW = 432;
    private static final int MENU_ITEM_QUALITY_HIGH = 433;

    /**
     * Target for low quality: findPreviewSizeNear returns a supported size whose area is below
     * 960*540 = 518400 pixels.
     */
    private static final int THUMBNAIL_WIDTH = 960;
    private static final int THUMBNAIL_HEIGHT = 540;

    private ImageViewTouch imageView;

    private CaptureView captureView;
    private PreviewFrameLayout previewFrame;
    private SurfaceView previewView;
    /**
     * True while the frozen frame is shown instead of the live preview; onResume, the freeze
     * toggle and the remote display callbacks branch on it, and it survives recreation through the
     * saved bundle.
     */
    private boolean showingLastFrame;
    private SketchView sketchView;
    protected View sketchActionView;
    private SketchActionProvider sketchActionProvider;

    private RotateLayout focusIndicatorLayout;

    /**
     * Keyed by CameraInfo facing, holding the first camera id found for each facing; switchCamera
     * flips between the front and back keys.
     */
    private SparseArray<CameraHolder> camerasByFacing = new SparseArray<CameraHolder>();
    private CameraHolder currentCamera;

    /**
     * Saved in the bundle so a recreated fragment reopens the same facing; 0 equals
     * CAMERA_FACING_BACK.
     */
    private int preferredFacing;
    private int preferredOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private PreviewDisplay previewDisplay;
    private ScaleGestureDetector scaleDetector;
    /**
     * Degrees last passed to setDisplayOrientation; sent along with every frame submitted to the
     * pipeline.
     */
    private int displayOrientation;

    private SubMenu qualityMenu;

    private View shutterButton;
    private SeekBar zoomSeekBar;

    private FocusManager focusManager;

    private String focusMode;
    private boolean meteringAreasSupported;
    private boolean focusAreasSupported;
    private boolean autoFocusSupported;

    private FaceView faceView;
    private FpsCounter fpsCounter = new FpsCounter();
    private FramePipeline frameEncoder;
    /**
     * Size the camera parameters report after applyPreviewSize; onPreviewFrame derives the
     * expected NV21 buffer length from it.
     */
    private Size previewSize;
    /**
     * Latest frame and its size as delivered by the pipeline listener; captureLastFrame builds the
     * frozen image from these, not from the raw callback buffer.
     */
    private byte[] previewData;
    private Size previewDataSize;
    /**
     * Read once in startPreview; frames are only forwarded when this is NV21.
     */
    private int previewFormat;
    /**
     * Set in onResume only when a cast device is known; gates the submitFrame call at the end of
     * onPreviewFrame.
     */
    private boolean streamingEnabled;

    private MenuItem sketchMenuItem;
    private boolean sketchVisible = false;

    /**
     * Freezing only when live keeps a second call from re-capturing with an already released
     * camera.
     */
    public void freezeIfLive() {
        if (!isShowingLastFrame()) {
            freezePreview();
        }
    }

    /**
     * Host hooks for the sketch overlay; isSketchEnabled returning false suppresses this
     * fragment's whole options menu.
     */
    public static interface SketchListener {
        public void onSketchShown(SketchView sketchView);
        public void onSketchHidden();
        public boolean isSketchEnabled();
    }

    private SketchListener sketchListener;

    public void setSketchListener(SketchListener sketchListener) {
        this.sketchListener = sketchListener;
    }

    /**
     * Set by startStreaming and cleared by stopStreaming and stopCamera; onPreviewFrame drops
     * frames while it is false, even if the camera keeps running.
     */
    private boolean streaming;

    /**
     * Has an empty body, so every log call in this class produces no output.
     */
    private void log(String tag, String message) {
    }

    //------------------------------------------------------
    //-------- Life cycle of this fragment -----------------
    //------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("LiveCamViewerFragment", "onCreate");
        super.onCreate(savedInstanceState);

        // Ends any playback already streaming to the display before the camera takes over.
        MediaPlayerManager.getInstance().stopStreaming(getActivity());

        // The default focus modes come from resources, and FocusManager is built from them once
        // per fragment instance.
        String[] defaultFocusModes = getResources().getStringArray(
                R.array.pref_camera_focusmode_default_array);
        focusManager = new FocusManager(defaultFocusModes);

        // Each onScale event moves zoom by exactly one step, with the direction chosen by
        // comparing against the previous factor. For example, at zoom 3 of 10 a factor rising from
        // 1.02 to 1.05 gives zoom 4. The value is written only to the seek bar, whose listener
        // applies it to the camera.
        scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            float lastScaleFactor;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                // currentCamera.camera is read without a null check, so this relies on the camera
                // being open while the preview view receives touches.
                Camera.Parameters p = currentCamera.camera.getParameters();
                float sf = detector.getScaleFactor();
                int maxZoom = p.getMaxZoom();
                int zoom = p.getZoom();
                if (sf > lastScaleFactor) { //zoom in
                    if (zoom < maxZoom) {
                        zoom++;
                    }
                } else { //zoom out
                    if (zoom > 0) {
                        zoom--;
                    }
                }

                lastScaleFactor = sf;
                zoomSeekBar.setProgress(zoom);
                return super.onScale(detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                lastScaleFactor = detector.getScaleFactor();
                return true;
            }

        });
        setHasOptionsMenu(true);

        // The orientation request is re-applied here because the activity is recreated on every
        // configuration change.
        if (savedInstanceState != null) {
            preferredFacing = savedInstanceState.getInt("BUNDLE_KEY_PREFERRED_FACING", 0);
            preferredOrientation = savedInstanceState.getInt("BUNDLE_KEY_PREFERRED_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            getActivity().setRequestedOrientation(preferredOrientation);
        }
        // Runs before any view exists; the actual camera is not opened until startPreview.
        initCameras();
    }

    /**
     * Builds the facing map and chooses currentCamera. For ids 0 (back) and 1 (front) with
     * preferredFacing 1, id 0 becomes current because none is set yet, and id 1 then replaces it
     * because its facing matches. With preferredFacing 0, id 0 stays current.
     */
    private void initCameras() {
        int numberOfCameras = Camera.getNumberOfCameras();
        log("LiveCamViewerFragment", "numberOfCameras:" + numberOfCameras);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (camerasByFacing.get(cameraInfo.facing) == null) {
                CameraHolder cameraHolder = new CameraHolder(i, cameraInfo.facing, cameraInfo.orientation);
                camerasByFacing.put(cameraInfo.facing, cameraHolder);
                if (preferredFacing == cameraInfo.facing || currentCamera == null) {
                    currentCamera = cameraHolder;
                }
            }
        }

        // Menu contents depend on which cameras exist, so the menu is rebuilt.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        log("LiveCamViewerFragment", "onCreateView");
        // Cleared first, then overwritten from the saved bundle, so a fresh view starts live.
        showingLastFrame = false;
        View view = inflater.inflate(R.layout.live_cam_viewer, container, false);
        previewView = (SurfaceView) view.findViewById(R.id.preview_view);
        previewFrame = (PreviewFrameLayout) view.findViewById(R.id.preview_frame);
        imageView = (ImageViewTouch)view.findViewById(R.id.imageView);
        captureView =  (CaptureView)view.findViewById(R.id.capture_view);
        zoomSeekBar = (SeekBar) view.findViewById(R.id.camera_zoom_seekbar);
        // Hands the capture view to the player right after inflation, before any saved state is
        // applied.
        MediaPlayerManager.getInstance().getPlayer().startCapture(captureView);
        sketchView = (SketchView)view.findViewById(R.id.sketchView);

        // When the last frozen bitmap was cached by onSaveInstanceState, it is decoded back into
        // imageView so the frozen state can show it without an open camera.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("BUNDLE_KEY_LAST_FRAME_IMAGE", false)) {
                File f = LastFrameCache.getCachedFile(getActivity());
                if (f != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    imageView.setImageBitmap(bitmap);
                }
            }
            showingLastFrame = savedInstanceState.getBoolean("BUNDLE_KEY_PREVIEW_STATE", false);
            sketchVisible = savedInstanceState.getBoolean("BUNDLE_KEY_SKETCH_STATUS", false);
        }

        focusIndicatorLayout = (RotateLayout)view.findViewById(R.id.focus_indicator_rotate_layout);
        faceView = (FaceView) view.findViewById(R.id.face_view);

        View button = view.findViewById(R.id.flash_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });
        button = view.findViewById(R.id.switch_faceing_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With fewer than two facings there is nothing to switch to, so the press is
                // ignored.
                if (camerasByFacing.size() < 2)
                    return;
                switchCamera();
            }
        });

        shutterButton = view.findViewById(R.id.shutter_button);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFreeze();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        log("LiveCamViewerFragment", "onStart");
        super.onStart();
    }

    /**
     * Does nothing when the manager has no player; otherwise stops receiving display callbacks and
     * then releases the session.
     */
    private void detachDisplayListener() {
        if (MediaPlayerManager.getInstance().getPlayer() != null) {
            MediaPlayerManager.getInstance().getPlayer().removeDisplayListener(LiveCamViewerFragment.this);
            MediaPlayerManager.getInstance().getPlayer().releaseDisplaySession();
        }
    }

    @Override
    public void onResume() {
        log("LiveCamViewerFragment", "onResume");
        // Both streamingEnabled and the display listener depend on a device being known at resume
        // time.
        if (MediaPlayerManager.getInstance().getDeviceInfo() != null) {
            streamingEnabled = true;
            MediaPlayerManager.getInstance().getPlayer().addDisplayListener(this);
        }

        // When resuming frozen, the camera was released in onPause, so captureLastFrame inside
        // freezePreview skips and the bitmap restored in onCreateView stays on screen.
        if (isShowingLastFrame())
            freezePreview();
        else
            resumePreview();
        super.onResume();
    }

    /**
     * Compares the size currently set in the parameters with the given one; used to check the
     * matching quality item.
     */
    private boolean matchesPreviewSize(Camera.Parameters parameters, Size size) {
        Camera.Size s = parameters.getPreviewSize();
        return new Size(s.width, s.height).equals(size);
    }

    /**
     * Tears down the frozen state (capture, image, sketch UI) before reopening the camera, then
     * swaps visibility so the live preview is shown only after streaming has started.
     */
    private void resumePreview() {
        captureView.stopCapture();
        imageView.clear();
        if (sketchMenuItem != null)
            sketchMenuItem.collapseActionView();
        hideSketchToolbar();

        startStreaming();

        captureView.setVisibility(View.INVISIBLE);
        previewFrame.setVisibility(View.VISIBLE);
        showingLastFrame = false;

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        log("LiveCamViewerFragment", "onPause");
        super.onPause();
        // Pending focus messages are dropped before the camera is released, so none of them runs
        // against a closed camera.
        focusManager.removeMessages();

        stopCamera();

        // The display listener stays attached when the device is a GoogleCastDeviceInfo; for other
        // devices it is removed and the session released.
        if (!(MediaPlayerManager.getInstance().getDeviceInfo() instanceof  GoogleCastDeviceInfo)) {
            detachDisplayListener();
        }
        // Discards the last frame so that a freeze after resume cannot build an image from a frame
        // taken before the pause.
        previewData = null;
    }

    @Override
    public void onStop() {
        log("LiveCamViewerFragment", "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (sketchMenuItem != null)
            sketchMenuItem.collapseActionView();
        // The capture view is stopped and released here and nulled, so later code in this method
        // must not reach it.
        if (captureView != null) {
            captureView.stopCapture();
            captureView.release();
            captureView = null;
        }
        sketchView.reset();
        sketchView = null;
        // The toolbar was added to the fragment root by attachSketchActionView, so it has to be
        // removed from that root explicitly.
        if (sketchActionView != null) {
            ((ViewGroup)getView()).removeView(sketchActionView);
            sketchActionView = null;
        }
        // Runs before super.onDestroyView, while getArguments and the activity are still
        // reachable.
        showExitImage();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Holders are rebuilt by initCameras in the next onCreate.
        camerasByFacing.clear();
    }

    /**
     * Saves facing, orientation, frozen flag and sketch visibility. If imageView holds a bitmap in
     * either drawable type, the bitmap is written to LastFrameCache and flagged, so onCreateView
     * can reload the frozen frame.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        log("LiveCamViewerFragment", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt("BUNDLE_KEY_PREFERRED_FACING", preferredFacing);
            outState.putInt("BUNDLE_KEY_PREFERRED_ORIENTATION", preferredOrientation);
            outState.putBoolean("BUNDLE_KEY_PREVIEW_STATE", isShowingLastFrame());
            if (imageView != null) {
                Drawable drawable = imageView.getDrawable();
                if (drawable != null) {
                    if (drawable instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (bitmap != null) {
                            outState.putBoolean("BUNDLE_KEY_LAST_FRAME_IMAGE", true);
                            LastFrameCache.save(getActivity(), bitmap);
                        }
                    } else if (drawable instanceof FastBitmapDrawable) {
                        Bitmap bitmap = ((FastBitmapDrawable) drawable).getBitmap();
                        if (bitmap != null) {
                            outState.putBoolean("BUNDLE_KEY_LAST_FRAME_IMAGE", true);
                            LastFrameCache.save(getActivity(), bitmap);
                        }
                    }
                }
            }
            outState.putBoolean("BUNDLE_KEY_SKETCH_STATUS", sketchVisible);
        }
    }

    /**
     * Every configuration change recreates the activity, so state always goes through
     * onSaveInstanceState and the restore path instead of being adjusted in place.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getActivity().recreate();
    }

    /**
     * Pairs a camera id with its facing and sensor orientation from CameraInfo; the Camera itself
     * is opened lazily and is null while released.
     */
    private class CameraHolder {
        public Camera camera;
        public final int cameraId;
        public final int facing;
        public final int orientation;

        public CameraHolder(int cameraId, int facing, int orientation) {
            this.cameraId = cameraId;
            this.facing = facing;
            this.orientation = orientation;
        }

        /**
         * Calling this again returns the same open camera instead of opening the id a second time.
         */
        public Camera openCamera() {
            if (camera != null)
                return camera;
            camera = Camera.open(cameraId);
            return camera;
        }

        /**
         * Stops the preview and clears the callback before release, then nulls the field so a
         * later openCamera opens the device again.
         */
        public void releaseCamera() {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Only clears the flag; the camera keeps previewing and onPreviewFrame drops the frames.
     */
    private void stopStreaming() {
        streaming = false;
    }

    /**
     * The flag is set after startPreview, so frames arriving during setup are dropped.
     */
    private void startStreaming() {
        startPreview();
        streaming = true;
    }

    /**
     * Stops the preview display before releasing the camera it draws from, tells the focus manager
     * the preview and camera are gone, and releases the pipeline. A later startPreview rebuilds
     * all of these.
     */
    private void stopCamera() {
        if (previewDisplay != null) {
            previewDisplay.stop();
            previewDisplay = null;
        }
        if (currentCamera != null) {
            currentCamera.releaseCamera();
            focusManager.onPreviewStopped();
            focusManager.onCameraReleased();
        }
        releaseFrameEncoder();
        streaming = false;
    }

    private void releaseFrameEncoder() {
        if (frameEncoder != null) {
            frameEncoder.release();
            frameEncoder = null;
        }
    }


    //-------------------------------------------------------
    //-------- Actions to the camera of this fragment -------
    //-------------------------------------------------------
    private void startPreview() {
        // Does nothing when no camera was found; any RuntimeException during setup, including a
        // failed Camera.open, is reported in an error dialog instead of propagating.
        if (currentCamera != null) {
            try {
                currentCamera.openCamera();
                Camera.Parameters cameraParameters = currentCamera.camera.getParameters();
                previewFormat = cameraParameters.getPreviewFormat();
                logPreviewSizes(cameraParameters);

                // The seek bar range and listener are set only when zoom is supported; otherwise
                // pinch zoom only moves the seek bar.
                if (cameraParameters.isZoomSupported()) {
                    zoomSeekBar.setMax(cameraParameters.getMaxZoom());
                    zoomSeekBar.setProgress(cameraParameters.getZoom());
                    zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The camera may have been released while the seek bar is still on
                            // screen, so the listener checks it before setting zoom.
                            if (currentCamera.camera != null && currentCamera.camera.getParameters().isZoomSupported()) {
                                Camera.Parameters p = currentCamera.camera.getParameters();
                                p.setZoom(progress);
                                currentCamera.camera.setParameters(p);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                }
                hasMultipleCameras();
                // Quality 1 (the default) means the largest supported size; any other saved value
                // keeps the low-quality size.
                SharedPreferences pref = getActivity().getSharedPreferences("LiveCamViewerFragmentPreferences", Context.MODE_PRIVATE);
                Size size = lowQualityPreviewSize(cameraParameters);
                if (pref.getInt("quality", 1) == 1) {
                    size = largestPreviewSize(cameraParameters);
                }
                // Sets the size and creates the FramePipeline before the parameters are applied,
                // so the pipeline exists before the first frame arrives.
                applyPreviewSize(cameraParameters, size);
                applyFocusMode(cameraParameters);
                // The capability flags are updated only when the camera accepted the parameters;
                // on failure they keep their previous values.
                if (applyParameters(cameraParameters)) {
                    autoFocusSupported = listContains(Camera.Parameters.FOCUS_MODE_AUTO, cameraParameters.getSupportedFocusModes());
                    focusAreasSupported = (cameraParameters.getMaxNumFocusAreas() > 0 && autoFocusSupported);
                    meteringAreasSupported = (cameraParameters.getMaxNumMeteringAreas() > 0);
                    focusManager.initializeParameters(cameraParameters);
                }

                // Centers the preview horizontally in its frame: a frame 1080 wide with a preview
                // 960 wide gives a translation of (1080-960)/2 = 60.
                previewDisplay = new PreviewDisplay(currentCamera.camera, previewView.getHolder(), this, new PreviewDisplay.PreviewSizeListener() {
                    @Override
                    public void onPreviewSizeChanged(int width, int height) {
                        previewView.setTranslationX((previewFrame.getWidth()-width)/2);
                    }
                });

                previewDisplay.start();

                focusManager.resetTouchFocus();
                focusManager.onPreviewStarted();

                previewView.setOnTouchListener(this);
                // The third-to-last argument tells the focus manager whether the camera is
                // front-facing.
                focusManager.initialize(focusIndicatorLayout, previewView, faceView, this, Camera.CameraInfo.CAMERA_FACING_FRONT == currentCamera.facing, 0);

                fpsCounter.start();
                fpsCounter.stop();

                // Orientation is set after the preview has started and the camera is open, because
                // updateDisplayOrientation does nothing without an open camera.
                updateDisplayOrientation();
                getActivity().invalidateOptionsMenu();
            } catch (RuntimeException e) {
                e.printStackTrace();
                int id = R.string.title_exception_dialog;
                ExceptionAlertDialogFragment.newInstance(getString(id) + " - " + e.getClass().getName(), e).show(getFragmentManager(), "ExceptionAlertDialogFragment");
            }
        }
    }

    /**
     * Called by FocusManager after a touch-focus change: areas are set only when the device
     * supports them, and focusMode is recorded only if the camera accepted the parameters.
     */
    @Override
    public void setFocusParameters() {
        synchronized (LiveCamViewerFragment.this) {
            Camera.Parameters cameraParameters = currentCamera.camera.getParameters();
            if (focusAreasSupported) {
                cameraParameters.setFocusAreas(focusManager.getFocusAreas());
            }
            if (meteringAreasSupported) {
                cameraParameters.setMeteringAreas(focusManager.getMeteringAreas());
            }
            focusManager.overrideFocusMode(null);
            cameraParameters.setFocusMode(focusManager.getFocusMode());
            if (applyParameters(cameraParameters)) {
                focusMode = cameraParameters.getFocusMode();
            }
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Returns false instead of throwing when the camera rejects the parameters, so callers can
     * skip state that depends on them.
     */
    private boolean applyParameters(Camera.Parameters cameraParameters) {
        try {
            synchronized (LiveCamViewerFragment.this) {
                currentCamera.camera.setParameters(cameraParameters);
                return true;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    //-------------------------------------------------------
    //----------------------Menu handling--------------------
    //-------------------------------------------------------
    private void updateDisplayOrientation() {
        // The camera needs the preview rotated by the sensor orientation corrected for display
        // rotation. For example, a back camera at 90 on a display at ROTATION_90 gives
        // (90-90+360)%360 = 0. A front camera at 270 on an unrotated display gives 270, then
        // (360-270)%360 = 90 after the mirror correction.
        if (currentCamera != null && currentCamera.camera != null) {
            int degrees = 0;
            int rotation = getActivity().getWindowManager().getDefaultDisplay()
                    .getRotation();
            log("LiveCamViewerFragment", "getDefaultDisplay().getRotation():"+rotation);
            switch (rotation) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270;
            }

            int displayOrientation;
            log("LiveCamViewerFragment", "camera.orientation:"+currentCamera.orientation);

            // This corresponds to the rotation constants.
            if (currentCamera.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                displayOrientation = (currentCamera.orientation + degrees) % 360;
                displayOrientation = (360 - displayOrientation) % 360;  // compensate the mirror
            } else {  // back-facing
                displayOrientation = (currentCamera.orientation - degrees + 360) % 360;
            }
            log("LiveCamViewerFragment", "displayOrientation:"+displayOrientation);
            currentCamera.camera.setDisplayOrientation(displayOrientation);
            this.displayOrientation = displayOrientation;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (sketchListener != null && !sketchListener.isSketchEnabled())
            return;

        if (isFrozen()) {
            setupSketchMenu(menu, inflater);
            inflater.inflate(R.menu.live_cam_viewer, menu);
        } else {
            // autoFocusSupported is checked first and is only set after applyFocusMode has stored
            // focusMode, so focusMode is never read here while null. The button appears only when
            // tap-to-focus areas are unavailable and the mode is plain auto.
            if (autoFocusSupported && !focusAreasSupported && focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                MenuItem autofocus = menu.add(Menu.NONE, MENU_ITEM_AUTOFOCUS, Menu.NONE, R.string.title_autofocus);
                autofocus.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (currentCamera != null && currentCamera.camera != null) {
                Camera.Parameters cameraParameters = currentCamera.camera.getParameters();
                // The quality submenu appears only when the low and high sizes differ; each item
                // is checked by comparing the current preview size with the largest size.
                if (hasDistinctQualities(cameraParameters)) {
                    qualityMenu = menu.addSubMenu(R.string.title_quality);
                    updateQualityMenuIcon();
                    qualityMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    Size highQuality = largestPreviewSize(cameraParameters);
                    qualityMenu.add(Menu.NONE, MENU_ITEM_QUALITY_LOW, Menu.NONE, R.string.title_quality_low).setCheckable(true).setChecked(!matchesPreviewSize(cameraParameters, highQuality));
                    qualityMenu.add(Menu.NONE, MENU_ITEM_QUALITY_HIGH, Menu.NONE, R.string.title_quality_high).setCheckable(true).setChecked(matchesPreviewSize(cameraParameters, highQuality));
                }
            }
        }
    }

    /**
     * On a camera whose only sizes are above the low-quality target, both methods can return the
     * same size, and the quality choice is then hidden.
     */
    private boolean hasDistinctQualities(Camera.Parameters cameraParameters) {
        Size lowQualitySize = lowQualityPreviewSize(cameraParameters);
        Size highQualitySize = largestPreviewSize(cameraParameters);
        return !lowQualitySize.equals(highQualitySize);
    }

    /**
     * Expanding the sketch item adds the toolbar and shows the sketch view; collapsing removes
     * both and rebuilds the menu. The action provider serves as the sketch view's drawing-tool
     * delegate and routes save clicks to saveAnnotation. Re-expanding when sketchVisible is set
     * restores an open sketch after recreation.
     */
    private void setupSketchMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sketch, menu);
        sketchMenuItem = menu.findItem(R.id.menu_sketch);
        sketchMenuItem.setIcon(DrawableUtils.tintDrawable(getActivity(), R.drawable.ic_menu_sketch, R.color.icon_blue));

        MenuItemCompat.setOnActionExpandListener(sketchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                attachSketchActionView();
                openSketch();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                hideSketchToolbar();
                closeSketch();
                getActivity().invalidateOptionsMenu();
                return true;
            }
        });
        sketchActionProvider = (SketchActionProvider) MenuItemCompat.getActionProvider(sketchMenuItem);
        sketchView.setDrawingToolDelegate(sketchActionProvider);
        sketchActionProvider.setSaveListener(new SketchActionProvider.OnSaveClickListener() {
            @Override
            public void onSaveClick(SketchActionProvider sketchActionProvider) {
                saveAnnotation();
            }
        });
        if (sketchVisible)
            sketchMenuItem.expandActionView();
    }
    /**
     * Any earlier toolbar is removed first so only one is attached; the new one is anchored to the
     * bottom of the fragment's root view.
     */
    private void attachSketchActionView() {
        if (sketchActionView != null)
            ((ViewGroup)getView()).removeView(sketchActionView);
        sketchActionView = sketchActionProvider.createAccessoryView();
        if (sketchActionView != null) {
            RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((ViewGroup)getView()).addView(sketchActionView, toolbarLayoutParams);
        }
    }

    /**
     * Saves the capture view's drawing cache; with no cache nothing happens, and a
     * FileNotFoundException is only printed, with no toast shown.
     */
    public void saveAnnotation() {
        Bitmap b = captureView.getDrawingCache();
        if (b == null)
            return;
        try {
            BitmapLoader.saveBitmap(getActivity(), b);
            Toast.makeText(getActivity(), R.string.message_annotation_saved, Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Provider preferences are saved before the toolbar is removed; the sketchActionView reference
     * is kept, so later removals repeat on the same view.
     */
    private void hideSketchToolbar() {
        if (sketchActionProvider != null)
            sketchActionProvider.savePreferences();
        if (sketchActionView != null) {
            ((ViewGroup)getView()).removeView(sketchActionView);
        }
    }

    public boolean hasMultipleCameras() {
        return camerasByFacing.size() > 1;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_SWITCH:
                if (camerasByFacing.size()<2)
                    return true;

                switchCamera();
                return true;

            case MENU_ITEM_QUALITY_LOW:
                setLowQuality();
                return true;

            case MENU_ITEM_QUALITY_HIGH:
                setHighQuality();
                return true;

            case MENU_ITEM_AUTOFOCUS:
                autoFocus();
                return true;

            case R.id.play:
                toggleFreeze();
                return true;
        }
        return false;
    }


    /**
     * Performs the same teardown as stopCamera except for the streaming flag, so startStreaming's
     * flag stays on across the switch. Any facing other than back switches to back. If the map has
     * no camera for the target facing, currentCamera becomes null and startPreview does nothing.
     */
    public void switchCamera() {
        if (previewDisplay != null) {
            previewDisplay.stop();
            previewDisplay = null;
        }
        releaseFrameEncoder();
        if (currentCamera != null) {
            currentCamera.releaseCamera();
            if (currentCamera.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                currentCamera = camerasByFacing.get(Camera.CameraInfo.CAMERA_FACING_FRONT);
                preferredFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                currentCamera = camerasByFacing.get(Camera.CameraInfo.CAMERA_FACING_BACK);
                preferredFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            focusManager.onPreviewStopped();
            focusManager.onCameraReleased();
        }
        startPreview();
    }

    /**
     * Changes size on the open camera without reopening it: the old pipeline is released, then the
     * preview is stopped, the new size applied (which creates a new pipeline), and the preview
     * restarted. The shutter stays disabled until updateShutterEnabled sees a frame at the
     * expected size.
     */
    private void changePreviewSize(Size size) {
        releaseFrameEncoder();
        Camera.Parameters cameraParameters = currentCamera.camera.getParameters();
        currentCamera.camera.stopPreview();
        log("LiveCamViewerFragment", "stopPreview");
        applyPreviewSize(cameraParameters, size);
        applyParameters(cameraParameters);
        currentCamera.camera.startPreview();
        log("LiveCamViewerFragment", "startPreview");
        updateQualityMenuIcon();
        getActivity().invalidateOptionsMenu();
    }


    /**
     *  Apply image size to camera parameter and prepare the frame pipeline for the resulting preview size.
     *
     * @param cameraParameters
     * @param size
     */
    private void applyPreviewSize(Camera.Parameters cameraParameters, Size size) {
        cameraParameters.setPreviewSize(size.getWidth(), size.getHeight());
        log("LiveCamViewerFragment", "setPreviewSize:w:"+size.getWidth()+" h:"+size.getHeight());
        // The frame layout's aspect ratio follows the requested size, for example 1920x1080 gives
        // about 1.78.
        previewFrame.setAspectRatio(computeAspect(currentCamera, size.getWidth(), size.getHeight()));
        // Locked together with onPreviewFrame, so a frame callback never sees the new previewSize
        // paired with the old pipeline.
        synchronized (LiveCamViewerFragment.this) {
            Camera.Size resultSize = cameraParameters.getPreviewSize();
            previewSize = new Size(resultSize.width, resultSize.height);
            frameEncoder = new FramePipeline(previewSize, new FramePipeline.FrameListener() {
                @Override
                public void onFrame(Frame frame) {
                    // Only the latest frame is kept; each delivery overwrites the previous one.
                    previewData = frame.getData();
                    previewDataSize = frame.getSize();
                }
            });
        }
    }

    private double computeAspect(CameraHolder cameraHolder, int width, int height) {
        return (double) width / height;
    }

    /**
     * Prefers continuous video, then continuous picture, then auto; if none is supported the
     * camera's current mode stays. focusMode records the mode set in the parameters before they
     * are applied.
     */
    private void applyFocusMode(Camera.Parameters cameraParameters) {
        List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
        log("LiveCamViewerFragment", "getMaxNumFocusAreas:"+cameraParameters.getMaxNumFocusAreas());
        log("LiveCamViewerFragment", "supportedFocusModes:");
        for (String mode : supportedFocusModes) {
            log("LiveCamViewerFragment", mode);
        }

        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        focusMode = cameraParameters.getFocusMode();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Saved quality 1 shows the high-quality icon and any other value the low one.
     */
    private void updateQualityMenuIcon() {
        if (qualityMenu != null) {
            if (getSavedQuality() == 1) {
                qualityMenu.getItem().setIcon(R.drawable.ic_hq);
            } else {
                qualityMenu.getItem().setIcon(R.drawable.ic_lq);
            }
        }
    }

    /**
     * The shutter is disabled first and the choice is stored with commit before the size changes,
     * so updateShutterEnabled compares frames against the new choice.
     */
    public void setHighQuality() {
        disableShutter();
        SharedPreferences pref = getActivity().getSharedPreferences("LiveCamViewerFragmentPreferences", Context.MODE_PRIVATE);
        pref.edit().putInt("quality", 1).commit();
        changePreviewSize(largestPreviewSize(currentCamera.camera.getParameters()));
    }

    public void setLowQuality() {
        disableShutter();
        SharedPreferences pref = getActivity().getSharedPreferences("LiveCamViewerFragmentPreferences", Context.MODE_PRIVATE);
        pref.edit().putInt("quality", 0).commit();
        changePreviewSize(lowQualityPreviewSize(currentCamera.camera.getParameters()));
    }

    private void disableShutter() {
        shutterButton.setEnabled(false);
    }

    /**
     * Called for every preview frame, before any streaming check. For example, after switching to
     * low quality, frames still at the old large size leave the shutter disabled, and the first
     * frame at the low size enables it.
     */
    private void updateShutterEnabled(Camera camera) {
        Camera.Parameters cameraParameters = camera.getParameters();
        Size size = new Size(cameraParameters.getPreviewSize().width, cameraParameters.getPreviewSize().height);
        Size expectSize = null;
        if (getSavedQuality() == 1) {
            expectSize = largestPreviewSize(cameraParameters);
        } else {
            expectSize = lowQualityPreviewSize(cameraParameters);
        }
        if (size.equals(expectSize)) {
            if (!shutterButton.isEnabled())
                shutterButton.setEnabled(true);
        }
    }

    private int getSavedQuality() {
        SharedPreferences pref = getActivity().getSharedPreferences("LiveCamViewerFragmentPreferences", Context.MODE_PRIVATE);
        // Defaults to 1, the same default startPreview uses.
        int saved = pref.getInt("quality", 1);
        return saved;
    }

    /**
     * A null list, such as missing focus modes, counts as not containing the value.
     */
    private static boolean listContains(String expect, List<String> list) {
        return list != null && list.indexOf(expect) >= 0;
    }

    private void logPreviewSizes(Camera.Parameters cameraParameters) {
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
        Iterator<Camera.Size> i = sizes.iterator();
        log("LiveCamViewerFragment", "getSupportedPreviewSizes:");

        while (i.hasNext()) {
            Camera.Size size = i.next();
            log("LiveCamViewerFragment", "w:" + size.width + " h:" + size.height);
        }
    }

    private Size lowQualityPreviewSize(Camera.Parameters cameraParameters) {
        return findPreviewSizeNear(cameraParameters, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
    }

    /**
     * Picks the size with the largest pixel area; on a tie the size listed first is kept.
     */
    private Size largestPreviewSize(Camera.Parameters cameraParameters) {
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
        Iterator<Camera.Size> i = sizes.iterator();
        Camera.Size maxPreviewSize = null;
        while (i.hasNext()) {
            Camera.Size size = (Camera.Size) i.next();
            if (maxPreviewSize == null || size.width * size.height > maxPreviewSize.width * maxPreviewSize.height) {
                maxPreviewSize = size;
            }
        }
        return new Size(maxPreviewSize.width, maxPreviewSize.height);
    }

    /**
     * Find the largest size whose area is smaller than the expect size.
     *
     * @param cameraParameters
     * @param expectW
     * @param expectH
     * @return
     */
    private Size findPreviewSizeNear(Camera.Parameters cameraParameters, int expectW, int expectH) {
        // The first listed size is always taken as the starting candidate. A later size replaces
        // it only if its area is strictly below the target, and either the candidate is above the
        // target or the later size is larger. For example, with 1920x1080, 1280x720, 960x540 and
        // 640x480 and a 960x540 target, 1280x720 and 960x540 are skipped, since an equal area does
        // not count, and 640x480 is returned. If no listed size is below the target, the first one
        // is returned.
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
        Iterator<Camera.Size> i = sizes.iterator();
        Camera.Size targetSize = null;
        while (i.hasNext()) {
            Camera.Size size = (Camera.Size) i.next();
            if (targetSize == null) {
                targetSize = size;
                continue;
            }
            if (size.width * size.height >= expectW * expectH) {
                continue;
            }
            if (size.width * size.height <= targetSize.width * targetSize.height &&
                    targetSize.width * targetSize.height <= expectW * expectH) {
                continue;
            }
            targetSize = size;
        }
        return new Size(targetSize.width, targetSize.height);
    }

    /**
     * Does nothing without an open camera or when the camera reports no flash mode; off switches
     * to torch, and any other mode switches to off.
     */
    public void toggleFlash() {
        if (currentCamera == null || currentCamera.camera == null)
            return;
        Camera.Parameters cameraParameters = currentCamera.camera.getParameters();
        String currentMode = cameraParameters.getFlashMode();
        if (currentMode == null)
            return;
        if (currentMode.equals(Camera.Parameters.FLASH_MODE_OFF))
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        else
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

        currentCamera.camera.setParameters(cameraParameters);
    }

    /**
     * Single entry point for the shutter button and the play menu item.
     */
    public void toggleFreeze() {
        if (isShowingLastFrame()) {
            resumeFromFreeze();
        } else {
            freezeIfLive();
        }
    }

    public void resumeFromFreeze() {
        if (isShowingLastFrame())
            resumePreview();
    }

    /**
     * The frame is captured before stopCamera, because captureLastFrame reads the preview format
     * from the camera that stopCamera releases.
     */
    private void freezePreview() {
        if (currentCamera != null) {
            captureLastFrame(currentCamera.camera);
            stopCamera();
            captureView.startCapture();
            captureView.setVisibility(View.VISIBLE);
            previewFrame.setVisibility(View.INVISIBLE);
            showingLastFrame = true;
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Only NV21 frames with kept data are converted: the buffer is wrapped in a YuvImage,
     * compressed to a JPEG at quality 100, and decoded back into a Bitmap for imageView. The size
     * used is the pipeline's frame size, which matches the kept buffer.
     */
    private void captureLastFrame(Camera camera) {
        if (camera != null) {
            Camera.Parameters p = camera.getParameters();
            Size previewSize = previewDataSize;
            if (p.getPreviewFormat() == ImageFormat.NV21 && previewData != null) {
                YuvImage yuvImage = new YuvImage(previewData, ImageFormat.NV21, previewSize.getWidth(), previewSize.getHeight(), null);
                Rect imageRect = new Rect(0, 0, previewSize.getWidth(), previewSize.getHeight());
                ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 1024);
                yuvImage.compressToJpeg(imageRect, 100, out);
                Bitmap bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
                imageView.setImageBitmap(bitmap);
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isShowingLastFrame() {
        return showingLastFrame;
    }

    public boolean isFrozen() {
        return isShowingLastFrame();
    }

    public void clearSketch() {
        if (sketchView != null) {
            sketchView.clearGraphics();
        }
    }

    /**
     * Graphics are cleared on close, so reopening the sketch starts from a blank canvas.
     */
    public void closeSketch() {
        sketchVisible = false;
        clearSketch();
        sketchView.setVisibility(View.INVISIBLE);
        if (sketchListener != null)
            sketchListener.onSketchHidden();
    }

    public void openSketch() {
        sketchVisible = true;
        sketchView.setVisibility(View.VISIBLE);
        if (sketchListener != null)
            sketchListener.onSketchShown(sketchView);
    }

    @Override
    public boolean capture() {
        return false;
    }

    /**
     * The result comes back through onAutoFocus, which forwards it to the focus manager.
     */
    @Override
    public void autoFocus() {
        currentCamera.camera.autoFocus(this);
    }

    @Override
    public void cancelAutoFocus() {
    }

    /**
     * Returns false when the device supports neither focus nor metering areas, so taps do nothing.
     */
    public boolean handleTouchFocus(MotionEvent event)
    {
        if (!focusAreasSupported && !meteringAreasSupported)
            return false;
        return focusManager.onTouch(event);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        // Every event goes to the pinch detector first; all other events are reported as handled.
        scaleDetector.onTouchEvent(event);
        // a single-finger tap sets the focus area
        if (event.getPointerCount() == 1 && action == MotionEvent.ACTION_UP) {
            return handleTouchFocus(event);
        }
        return true;
    }

    /**
     * Drops the frame unless there is data, a player, an active stream, NV21 format and a buffer
     * of exactly width*height*1.5 bytes. For 1280x720 that is 1382400 bytes, so a frame left over
     * from a size change is rejected.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        updateShutterEnabled(camera);

        if (data == null)
            return;

        if (MediaPlayerManager.getInstance().getPlayer() == null)
            return;

        if (!streaming)
            return;

        log("LiveCamViewerFragment", "onPreviewFrame");

        // Shares the fragment lock with applyPreviewSize, so previewSize and frameEncoder are read
        // as a matching pair.
        synchronized (LiveCamViewerFragment.this) {
            int expectLength = (int) (previewSize.getWidth() * previewSize.getHeight() * 1.5);
            if (previewFormat != ImageFormat.NV21) {
                return;
            }
            if (data.length != expectLength) {
                return;
            }
            log("LiveCamViewerFragment", "onPreviewFrame - good to go");

            fpsCounter.tick();

            log("LiveCamViewerFragment", " camera fps prober." +
                    " avg fps " + 1000.0 / fpsCounter.averageCost() +
                    " avg cost time = " + fpsCounter.averageCost()
                    + " Thread " + Thread.currentThread().getName()
            );

            fpsCounter.stop();
            if (streamingEnabled)
                frameEncoder.submitFrame(data, previewFormat, displayOrientation);
        }
    }

    /**
     * soundId is ignored; the same focus sound is always played, and each player releases itself
     * when playback completes.
     */
    @Override
    public void playSound(int soundId) {
        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.camera_focus);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    @Override
    public void startFaceDetection() {
    }

    @Override
    public void stopFaceDetection() {
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        focusManager.onAutoFocus(success);

    }

    /**
     * When live, the camera and stream are restarted for the new device; in the frozen state
     * nothing changes.
     */
    @Override
    public void onDeviceChanged(DeviceInfo deviceInfo) {
        if (!isShowingLastFrame()) {
            stopCamera();
            startStreaming();
        }
    }

    /**
     * The standby image starts only when the wantsExitImage flag, a device_info argument and a
     * non-zero exit image resource id are all present; the id itself is not passed on.
     */
    private void showExitImage() {
        Bundle args = getArguments();
        boolean goBackWithImage = args.getBoolean("com.teltetix.remote.WifiDisplayFragment.wantsExitImage", false);
        if (goBackWithImage && args.getParcelable("com.teltetix.LiveCamViewerFragment.device_info") != null) {
            int exitImageResId = args.getInt("com.teltetix.remote.WifiDisplayFragment.exitImageResID", 0);
            if (exitImageResId == 0)
                return;
            StreamingStandby.startStandbyImage(getActivity());
        }
    }


    @Override
    public void roleDidChange(DisplayApi displayApi, DisplayApi.Role newRole) {

    }

    /**
     * In the frozen state a position change ends the capture session; any failure is only printed.
     */
    @Override
    public void positionDidChange(DisplayApi displayApi, int newPositionX, int newPositionY) {
        if (isShowingLastFrame()) {
            try {
                MediaPlayerManager.getInstance().getPlayer().stopCaptureSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Frozen: restarts the capture session for the still image. Live: restarts the camera and
     * streaming.
     */
    @Override
    public void remoteRequestToStartDisplaying(DisplayApi displayApi, int newPositionX, int newPositionY) {
        if (isShowingLastFrame())
            MediaPlayerManager.getInstance().getPlayer().startCaptureSession();
        else {
            stopCamera();
            startStreaming();
        }
    }

    /**
     * Live stopping only clears the streaming flag, so the camera keeps running locally while
     * frames are no longer forwarded.
     */
    @Override
    public void remoteRequestToStopDisplaying(DisplayApi displayApi) {
        if (isShowingLastFrame())
            MediaPlayerManager.getInstance().getPlayer().refreshCast();
        else
            stopStreaming();

    }

    /**
     * Stops the frozen capture through the player or releases the camera, then always detaches
     * from the display.
     */
    @Override
    public void remoteRequestToDisconnect(DisplayApi displayApi) {
        if (isShowingLastFrame() && MediaPlayerManager.getInstance().getPlayer() != null) {
            MediaPlayerManager.getInstance().getPlayer().stopLiveCam();
        }
        else {
            stopCamera();
        }
        detachDisplayListener();
    }

}
