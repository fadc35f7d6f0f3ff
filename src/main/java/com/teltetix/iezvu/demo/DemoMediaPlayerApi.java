/*
 * Plays a URL with LibVLC into an optional TextureView and reports progress to the
 * MediaPlayerStateListener taken from the builder. play stores the caller's context and arms an
 * rtsp timeout. Once the view's surface is ready, it runs attachVideoView, which creates LibVLC
 * and the player on first use, then loadMedia and startPlayback. VLC events drive the listener
 * callbacks and the PLAYING state, pause, resume and stop set the state themselves, and layout
 * reports resize the view to keep the aspect ratio. disconnect cancels the timeout and releases
 * everything.
 */
package com.teltetix.iezvu.demo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;

import app.util.Logger;


import java.io.InputStream;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class DemoMediaPlayerApi extends DemoApi implements MediaPlayerApi, IVLCVout.Callback {

	private static final String TAG = "b";

	/**
	 * Starts as UNKNOWN, and while it is UNKNOWN seek does nothing. The Playing event, pause,
	 * resume and stop change it; EndReached and Stopped events leave it as it is.
	 */
	private State state = State.UNKNOWN;
	private final MediaPlayerStateListener stateListener;
	/**
	 * Set by play and cleared by releasePlayer. LibVLC creation, both layout methods and the
	 * timeout guard read it.
	 */
	private Context context = null;
	private TextureView textureView;
	private LibVLC libVlc;
	/**
	 * Zero until VLC reports a layout, and reset to zero on release. Both layout methods skip
	 * their work while width times height is at most 1.
	 */
	private int videoWidth;
	private int videoHeight;
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Posted only for rtsp URLs and removed when a Playing event arrives, on stop, on disconnect
	 * or by the next play call. releasePlayer clears context, so a timeout firing after disconnect
	 * reports nothing.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// avoid calling media player callbacks when the user stops playback
			if (context != null && stateListener != null)
				stateListener.mediaPlayerDidFailed(DemoMediaPlayerApi.this, 1, "");
		}
	};

	private IVLCVout.OnNewVideoLayoutListener videoLayoutListener = new IVLCVout.OnNewVideoLayoutListener() {
		@Override
		public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
			videoWidth = width;
			videoHeight = height;

			updateVideoLayout(videoWidth, videoHeight);
		}
	};

	public DemoMediaPlayerApi(MediaPlayerApiBuilder mediaPlayerApiBuilder) {
		stateListener = mediaPlayerApiBuilder.getMediaPlayerStateListener();
	}

	private MediaPlayer mediaPlayer = null;

	/**
	 * Creates the player first, so loadMedia and startPlayback have one even when no view is set.
	 * Views are attached only once, and this object is registered so that onSurfacesDestroyed can
	 * detach them.
	 */
	private void attachVideoView() {
		initPlayer();

        if (textureView == null){
            return;
        }

		if (!mediaPlayer.getVLCVout().areViewsAttached()) {
			final IVLCVout vlcVout = mediaPlayer.getVLCVout();
			vlcVout.setVideoView(textureView);
			vlcVout.addCallback(this);
			vlcVout.attachViews(videoLayoutListener);
		}
	}

	/**
	 * Builds LibVLC and the player only when they are missing, so repeated plays reuse them until
	 * releasePlayer. The context must already be set by play. The options choose OpenSL ES audio
	 * output with time stretching, and the android_display video output with none as a fallback.
	 */
	private void initPlayer() {
		if (libVlc == null) {
			final ArrayList<String> libVlcOptions = new ArrayList<String>();
			libVlcOptions.add("--aout=opensles");
			libVlcOptions.add("--audio-time-stretch"); // time stretching
			libVlcOptions.add("--vout=android_display,none");

			libVlc = new LibVLC(context, libVlcOptions);
		}

		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer(libVlc);
			mediaPlayer.setEventListener(eventListener);
		}
	}

	private MediaPlayer.EventListener eventListener = new PlayerEventListener();

	/**
	 * A failure is only logged: play still returns true and no listener callback is made.
	 */
	private void startPlayback() {
		try {
			mediaPlayer.play();
		} catch (Exception e) {
			Logger.error(TAG, "Play fail", e);
		}
	}

	private class PlayerEventListener implements MediaPlayer.EventListener {
		@Override
		public void onEvent(MediaPlayer.Event event) {
			switch (event.type) {
				// Cancels the rtsp timeout, then reports the start and the duration in whole
				// seconds; a length of 95500 ms gives 95.
				case MediaPlayer.Event.Playing:
					state = State.PLAYING;
					handler.removeCallbacks(timeoutRunnable);
					stateListener.mediaPlayerDidStart(DemoMediaPlayerApi.this);
					stateListener.mediaPlayerDurationIsReady(DemoMediaPlayerApi.this, mediaPlayer.getLength() / 1000);
					break;
				case MediaPlayer.Event.EndReached:
					stateListener.mediaPlayerDidStop(DemoMediaPlayerApi.this, Cause.REMOTE);
					break;
				case MediaPlayer.Event.Stopped:
					stateListener.mediaPlayerDidStop(DemoMediaPlayerApi.this, Cause.USER);
					break;
				case MediaPlayer.Event.PositionChanged:
					stateListener.mediaPlayerTimeDidChange(DemoMediaPlayerApi.this, mediaPlayer.getTime() / 1000);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns at once when LibVLC was never created or is already released. Otherwise it detaches
	 * the views, frees LibVLC and the player and zeroes the video size, so the layout methods
	 * return early and the next play builds a fresh player.
	 */
	private void releasePlayer() {
		if (libVlc == null)
			return;
		context = null;
		final IVLCVout vlcVout = mediaPlayer.getVLCVout();
		vlcVout.removeCallback(this);
		vlcVout.detachViews();
		libVlc.release();
		libVlc = null;

		videoWidth = 0;
		videoHeight = 0;

		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
	}

	private void loadMedia(String mediaPath) {
		loadMediaWithOptions(mediaPath, true);
	}

	private void loadMediaWithOptions(String mediaPath, boolean hwDecodeEnabled) {
		Media media;
		if (mediaPath.startsWith("http") ||
		    mediaPath.startsWith("rtsp") ||
		    mediaPath.startsWith("mms")) {
			media = new Media(libVlc, Uri.parse(mediaPath));
		} else {
			media = new Media(libVlc, mediaPath);
		}

		// disable hw decoder for mov or mpeg2ts
		if (!hwDecodeEnabled ||
		    mediaPath.toLowerCase().contains("mov") ||
		    mediaPath.toLowerCase().contains("mts"))
			media.setHWDecoderEnabled(false,false);

		mediaPlayer.setMedia(media);
		media.release();
	}

	/**
	 * Fits the video inside the screen while keeping its aspect ratio. A portrait 1080x1920 screen
	 * with a 1920x1080 video needs no swap; the screen ratio 0.5625 is below 1.78, so the height
	 * becomes 1080/1.78, giving 1080x607.
	 */
	private void updateVideoLayout(int sw, int sh) {
		videoWidth = sw;
		videoHeight = sh;
		if (videoWidth * videoHeight <= 1)
			return;

		if (textureView == null)
			return;

		// get screen size
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		int screenWidth = metric.widthPixels;
		int screenHeight = metric.heightPixels;
		boolean isPortraitApp = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// swap screen resolution if current device orientation doesn't match app orientation
		if ((screenWidth > screenHeight && isPortraitApp) || (screenWidth < screenHeight && !isPortraitApp)) {
			int tmp = screenWidth;
			screenWidth = screenHeight;
			screenHeight = tmp;
		}

		float sar = ((float) videoWidth) / (float) videoHeight;
		if (((float) screenWidth / (float) screenHeight) < sar)
			screenHeight = (int) (screenWidth / sar);
		else
			screenWidth = (int) (screenHeight * sar);

		// force video to fit into screen
		ViewGroup.LayoutParams lp = textureView.getLayoutParams();
		lp.width = screenWidth;
		lp.height = screenHeight;
		textureView.setLayoutParams(lp);
		textureView.invalidate();
	}

	@Override
	public boolean increaseVolume() {
		return true;
	}

	@Override
	public boolean decreaseVolume() {
		return true;
	}

	@Override
	public void disconnect() {
		handler.removeCallbacks(timeoutRunnable);
		releasePlayer();
	}

	@Override
	public State getState() {
		return state;
	}

	/**
	 * Does nothing unless the state is PLAYING. Otherwise it pauses under the player's lock and
	 * moves to PAUSED, and it returns true in both cases.
	 */
	@Override
	public boolean pause() {
		if (State.PLAYING != state) {
			return true;
		}

		if (mediaPlayer != null) {
			synchronized (mediaPlayer) {
				mediaPlayer.pause();
			}
		}
		state = State.PAUSED;
		return true;
	}

	/**
	 * Always returns true. When the view's surface is not ready, playback waits for a surface
	 * listener that unregisters itself, so it runs only once. With no view, or with a ready
	 * surface, playback starts at once.
	 */
	@Override
	public boolean play(Context context, String url, String title, Long id, String coverArt) throws Exception {
		// Any earlier timeout is removed and the new one posted before anything else, so it runs
		// even if loading fails below.
		handler.removeCallbacks(timeoutRunnable);
		if (url.startsWith("rtsp")) {
			// report a failure if the rtsp stream hasn't started playing within 5 seconds
			handler.postDelayed(timeoutRunnable, 5000);
		}

		this.context = context;

		// start playback when the video surface is ready
		if (textureView != null && textureView.getSurfaceTexture() == null) {
			textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
					textureView.setSurfaceTextureListener(null);

					// At this point, the Surface Texture is available
					attachVideoView();
					loadMedia(url);
					startPlayback();
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

					return false;
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

				}
			});
		}
		else {
			attachVideoView();
			loadMedia(url);
			startPlayback();
		}

		return true;
	}

	/**
	 * Sets PLAYING whatever the previous state was, even when no player exists.
	 */
	@Override
	public boolean resume() {

		if (mediaPlayer != null) {
			synchronized (mediaPlayer) {
				mediaPlayer.play();
			}
		}
		state = State.PLAYING;

		return true;
	}

	/**
	 * skip is in seconds. When the length is 0 it sets the absolute time in ms; otherwise it sets
	 * a fraction, so 30 s of a 120000 ms media gives 0.25. Always returns false.
	 */
	@Override
	public boolean seek(int skip) {
		if (mediaPlayer != null && state != State.UNKNOWN) {
			if (0 == mediaPlayer.getLength()) {
				mediaPlayer.setTime(skip * 1000);
			} else {
				mediaPlayer.setPosition(skip * 1000.0f / mediaPlayer.getLength());
			}
		}
		return false;
	}

	/**
	 * Cancels the timeout even when already stopped; otherwise it stops the player under its lock
	 * and sets STOPPED.
	 */
	@Override
	public boolean stop() {
		handler.removeCallbacks(timeoutRunnable);
		if (state == State.STOPPED) {
			return true;
		}

		if (mediaPlayer != null) {
			synchronized (mediaPlayer) {
				mediaPlayer.stop();
			}
		}
		state = State.STOPPED;
		return true;
	}

    @Override
    public void uploadSubtitle(InputStream inputStream, String s) throws Exception {

    }

	@Override
	public void onSurfacesCreated(IVLCVout vlcVout) {

	}

	/**
	 * Unregisters and detaches, so a later attachVideoView or setVideoTextureView finds no views
	 * attached and attaches again.
	 */
	@Override
	public void onSurfacesDestroyed(IVLCVout vlcVout) {
		vlcVout.removeCallback(this);
        vlcVout.detachViews();
	}

	/**
	 * Attaches at once only when the new view already has a surface and a player exists; otherwise
	 * attachVideoView does it on the next play. Passing null only clears the field.
	 */
	public void setVideoTextureView(TextureView textureView) {
		this.textureView = textureView;

		if (this.textureView != null && this.textureView.getSurfaceTexture() != null && mediaPlayer != null) {
			final IVLCVout vlcVout = mediaPlayer.getVLCVout();
			if (vlcVout != null && !vlcVout.areViewsAttached()) {
				vlcVout.setVideoView(this.textureView);
				vlcVout.attachViews(videoLayoutListener);
			}
		}
	}

	/**
	 * Same fit as updateVideoLayout, but inside the view's parent and using the last reported
	 * video size. A 1000x1000 parent with a 1280x720 video gives 1000x562, since 1 is below 1.78
	 * and 1000/1.78 truncates to 562.
	 */
	public void fitVideoToParent() {
		if (videoWidth * videoHeight <= 1)
			return;

		if (textureView == null)
			return;

		// get parent
		View parent = (View) textureView.getParent();
		int parentWidth = parent.getWidth();
		int parentHeight = parent.getHeight();
		boolean isPortraitApp = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// swap screen resolution if current device orientation doesn't match app orientation
		if ((parentWidth > parentHeight && isPortraitApp) || (parentWidth < parentHeight && !isPortraitApp)) {
			int tmp = parentWidth;
			parentWidth = parentHeight;
			parentHeight = tmp;
		}

		float sar = ((float) videoWidth) / (float) videoHeight;
		if (((float) parentWidth / (float) parentHeight) < sar)
			parentHeight = (int) (parentWidth / sar);
		else
			parentWidth = (int) (parentHeight * sar);

		// force video to fit into screen
		ViewGroup.LayoutParams lp = textureView.getLayoutParams();
		lp.width = parentWidth;
		lp.height = parentHeight;
		textureView.setLayoutParams(lp);
		textureView.invalidate();
	}
}
