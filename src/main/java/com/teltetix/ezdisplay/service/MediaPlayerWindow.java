/*
 * Runs a floating media player as a StandOut window service that can fill the screen or shrink to
 * a draggable mini icon, and mirrors playback into an ongoing media notification. onReceiveData
 * takes a launch Bundle under one of four request codes, builds a media source for it, starts and
 * binds MediaPlayListService, and shows window 0. Once the service is bound, serviceConnection
 * registers this object as display, connection, state and playlist listener. Player callbacks post
 * their UI work to the main looper, where they update the seek bar, time labels, control pad
 * image, buffering indicator and notification. The fields mediaUrl, playlistJson, totalDuration
 * and currentTime are shared by launch handling, UI refresh and playback, and onClose undoes the
 * registrations, releases the wake lock and stops the service.
 */
package com.teltetix.ezdisplay.service;

import app.auth.HomeKeyListener;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.NonCancelableDialogFragment;
import com.teltetix.ezdisplay.helper.HomeWatcher;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.media.MediaPlayListService;
import com.teltetix.iezvu.url.event.ezchannel.EZChannelHelper;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.item.MusicMediaItem;
import com.teltetix.media.item.VideoMediaItem;
import com.teltetix.media.item.WebSingleMediaItem;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;

import app.util2.ImageLoaderHolder;
import app.util2.PendingIntentCompat;
import app.util2.StatusBarUtils;
import app.util2.StreamingStandby;

import app.util2.AppRestarter;
import app.util.Logger;
import commonutil.ScreenUtils;

import app.common.AppSettings;
import app.analytics.Analytics;
import app.analytics.MediaCounter;
import app.cast.playback.AirPlayMediaPlayer;
import app.cast.playback.PlaylistPlayer;
import app.cast.playback.WebMediaPlayer;
import app.control.MediaPlayerManager;
import app.mirror2.ApiManager;

import media.MediaPlaylist;
import playlist.PlaylistJson;
import response.PlaylistItem;
import media.format.MediaTypes;
import com.nostra13.universalimageloader.core.assist.FailReason;
import tracking.PlayTracker;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.teltetix.androidaiurjsproxy.bridge.JsBridge;
import com.teltetix.androidaiurjsproxy.bridge.JsBridgeManager;
import source.MediaPlaylistListener;
import source.MediaSource;
import windowflag.WindowFlags;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

/**
 * One instance receives connection failures, player state changes, playlist changes and remote
 * display requests through the four implemented interfaces. The window helpers in this class
 * address window id 0.
 */
public class MediaPlayerWindow extends StandOutWindow implements ConnectionManager, MediaPlayerApi.MediaPlayerStateListener, MediaPlaylistListener, DisplayApi.DisplayListener {

    public final static String TAG = MediaPlayerWindow.class.getSimpleName();


    private class NowPlayingInfo {

    }

    /**
     * After WIFI_DISPLAY_TIMEOUT idleness, close button is active.
     */
    private static final int WIFI_DISPLAY_TIMEOUT = 15000;
    /**
     * Boolean key in the launch bundle. When it is true, saveWebVideoState writes result 0 into
     * extras when playback starts, and the error code when playback fails.
     */
    private static final String SAVE_WEB_VIDEO = "com.teltetix.iezvu.urldivertinfoclass.save_web_video";
    /**
     * Launch-bundle flag checked by updateUi. Only when it is true are the next and previous
     * buttons shown and wired to playNext and playPrevious.
     */
    public static final String KEY_SHOW_PREV_NEXT_BUTTON = "com.teltetix.MediaPlayerWindow.show_previous_next";
    /**
     * KEY_TITLE, KEY_SID and KEY_THUMBNAIL are read from extras through getters that default to
     * "". KEY_CATEGORY is read from the launch bundle and becomes the analytics label for next and
     * previous.
     */
    public static final String KEY_TITLE = "com.teltetix.MediaPlayerWindow.title";
    public static final String KEY_CATEGORY = "com.teltetix.MediaPlayerWindow.category";
    public static final String KEY_SID = "com.teltetix.MediaPlayerWindow.sid";
    public static final String KEY_THUMBNAIL = "com.teltetix.MediaPlayerWindow.thumbnail";
    /**
     * Set to -1 when a stop, a failure or a connection failure resets it, and isLiveStream treats
     * -1 as a live stream. The 3600 threshold in updateProgress and the 300 threshold in
     * describeDuration treat this value and currentTime as seconds.
     */
    protected long totalDuration;
    /**
     * Last reported position. The launch bundle can preset it, and resumeIfAutoPlay then seeks to
     * it after starting playback.
     */
    protected long currentTime;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. mediaPlayerTimeDidChange skips
     * progress updates while it is set, so player ticks do not move the thumb under the user's
     * finger.
     */
    protected boolean seeking;
    private GestureDetector gestureDetector;
    private RelativeLayout bottomSheetView;

    /**
     * Used only to schedule hideRunnable, so closeWindow can cancel those posts without touching
     * work queued on mainHandler.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()); // UIHandler
    private TextureView videoView;
    /**
     * Filled only by request code 3 and handed to PlaylistPlayer.setLocalPath.
     */
    private String subtitlePath = "";
    /**
     * One-shot flag: resumeIfAutoPlay clears it before it starts playback, so a later reconnect
     * does not start playback again.
     */
    private boolean autoPlay = false;
    /**
     * JSON playlist text. On PigeonDevice players, playCurrent sends this text to the service
     * instead of mediaUrl. hasMedia counts it as media, and releaseService clears it.
     */
    private String playlistJson;
    // helper interface to receive stream error info back
    public interface StreamErrorListener {
        void onStreamError(int errorCode);
    }

    /**
     * serviceBound and playListService are both set in onServiceConnected, and isServiceReady
     * needs both of them.
     */
    protected boolean serviceBound;
    protected MediaPlayListService playListService;

    /**
     * Main-looper handler through which the player and playlist callbacks post their view updates.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last album art that loaded successfully. getPersistentNotification reuses it when StandOut
     * rebuilds the notification.
     */
    private Bitmap albumArt;

    private TextView mediaNameView;
    private View playerControls;
    private View bufferingIndicator;
    private TextView elapsedView;
    private TextView remainingView;
    /**
     * Both format strings are loaded once in initViews. updateProgress uses the short one for
     * values below 3600 and the long one otherwise.
     */
    private String longDurationFormat;
    private String shortDurationFormat;
    private Button playPauseButton;
    private ImageView hideButton;
    private ImageView closeButton;
    private ImageView controlPad;
    private View volumeDownButton;
    private View volumeUpButton;
    private ImageView miniPlayer;
    /**
     * Screen position of the mini icon, kept between hides. The pair (0, 0) means it has not been
     * placed yet, and showMiniPlayer then computes a bottom-left default.
     */
    private int miniX;
    private int miniY;
    private RelativeLayout rootContainer;
    private Button nextButton;
    private Button prevButton;
    private SeekBar seekBar;
    /**
     * Replaced in onReceiveData by the web-video parcelable from the launch bundle.
     * saveWebVideoState and notifyItemChanged write into it.
     */
    private Bundle extras = new Bundle();
    private NonCancelableDialogFragment dialog = null;

    /**
     * A null value means there is nothing to replay. A failure, a connection failure and onClose
     * reset it, and request code 2 defaults it to "playlist".
     */
    private String mediaUrl;

    private View rootView;
    /**
     * Set by handleFailure. The next onReceiveData then starts and rebinds the service instead of
     * reusing the existing window path, and clears the flag.
     */
    private boolean restarting = false;

    private View drawerLayout = null;
    private ImageButton nowPlayingButton = null;
    /**
     * Whether the header and player controls are shown. toggleChrome flips it, and
     * mediaPlayerTimeDidChange ignores ticks while it is false.
     */
    private boolean controlsVisible = true;
    private HomeWatcher homeWatcher = null;
    /**
     * Tracks whether homeWatcher was started, so onClose stops only a watcher that is running.
     */
    private boolean homeWatching = false;
    private PublisherAdView publisherAdView = null;
    private AdView adView = null;
    private RelativeLayout thumbLayout = null;
    private Runnable adRunnable = null;
    private Runnable publisherAdRunnable = null;
    /**
     * Kept in a field so the listener can remove itself on its first global layout pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Set by playNext and playPrevious to drop repeated taps. resetPlaybackUi clears it on the
     * next duration or time callback.
     */
    private boolean transitioning = false;
    /**
     * Per request code: PlaylistPlayer for 3, AirPlayMediaPlayer for 2, WebMediaPlayer for 0 and
     * null for 1. Analytics, history upload and navigation checks test its type.
     */
    private MediaSource mediaSource;
    private String  notificationTitle = "";
    private String  notificationText = "";
    /**
     * Image URL loaded as the notification's large icon by updateNotification.
     */
    private String thumbnailUrl = "";
    private ListView playlistView;
    private BottomSheetBehavior<View> seatSheetBehavior;
    /**
     * Taken from the JSON start_index for request code 2. playUrl uses it once and resets it to 0.
     */
    private int startIndex = 0;
    /**
     * Allows one history upload per item. mediaPlayerDurationIsReady resets it when a new item
     * reports its duration.
     */
    private boolean historyUploaded = false;

    private String getBundleTitle() {
        return extras.getString(KEY_TITLE, "");
    }

    private String getSessionId() {
        return extras.getString(KEY_SID, "");
    }

    private String getThumbnailUrl() {
        return extras.getString(KEY_THUMBNAIL, "");
    }

    /**
     * Enables the close button. scheduleAutoHide posts it after WIFI_DISPLAY_TIMEOUT, and
     * scheduleHide posts it at once. onHideRequested also treats an enabled close button as
     * permission to shrink the window.
     */
    private class CloseButtonEnabler implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "enable close button");
            closeButton.setEnabled(true);
        }
    }
    /**
     * A single shared instance, so removeCallbacks can cancel any pending post of it.
     */
    private Runnable hideRunnable = new CloseButtonEnabler();

    /**
     * onReceiveData sets the start time. reportEvent refuses to send while getStartTime() is 0.
     */
    private PlayTracker playTracker = new PlayTracker();

    private class AdConfig {
        private static final String DEFAULT_AD_VENDOR = "admob";
        private static final String DEFAULT_AD_UNITID = "ca-app-pub-0000000000000000/0000000000";
        private String adunitid;
        private int display;
        private String advendor;

        public AdConfig() {
            adunitid = DEFAULT_AD_UNITID;
            advendor = DEFAULT_AD_VENDOR;
            display = 6;
        }
    }

    /**
     * While a control is pressed, the control pad image highlights its direction. The _paused
     * variants are used when the service reports PLAYING, and up or cancel restores the base image
     * for the current state.
     */
    private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (v.getId() == R.id.button_volume_up) {
                    if (isServiceReady()) {
                        if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                            controlPad.setImageResource(R.drawable.ic_mp_control_up_paused);
                        } else {
                            controlPad.setImageResource(R.drawable.ic_mp_control_up);
                        }
                    } else {
                        controlPad.setImageResource(R.drawable.ic_mp_control_up);
                    }
                } else if (v.getId() == R.id.button_volume_down) {
                    if (isServiceReady()) {
                        if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                            controlPad.setImageResource(R.drawable.ic_mp_control_down_paused);
                        } else {
                            controlPad.setImageResource(R.drawable.ic_mp_control_down);
                        }
                    } else {
                        controlPad.setImageResource(R.drawable.ic_mp_control_down);
                    }
                } else if (v.getId() == R.id.media_streaming_previous) {
                    if (isServiceReady()) {
                        if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                            controlPad.setImageResource(R.drawable.ic_mp_control_left_paused);
                        } else {
                            controlPad.setImageResource(R.drawable.ic_mp_control_left);
                        }
                    } else {
                        controlPad.setImageResource(R.drawable.ic_mp_control_left);
                    }
                } else if (v.getId() == R.id.media_streaming_next) {
                    if (isServiceReady()) {
                        if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                            controlPad.setImageResource(R.drawable.ic_mp_control_right_paused);
                        } else {
                            controlPad.setImageResource(R.drawable.ic_mp_control_right);
                        }
                    } else {
                        controlPad.setImageResource(R.drawable.ic_mp_control_right);
                    }
                } else if(v.getId() == R.id.button_play_pause) {
                    if (isServiceReady()) {
                        if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                            controlPad.setImageResource(R.drawable.ic_mp_control_pause);
                        } else {
                            controlPad.setImageResource(R.drawable.ic_mp_control_play);
                        }
                    } else {
                        // Without a ready service, a press on play/pause shows the pause artwork.
                        controlPad.setImageResource(R.drawable.ic_mp_control_pause);
                    }
                }
            } else if(event.getActionMasked() == MotionEvent.ACTION_UP ||
                    event.getActionMasked() == MotionEvent.ACTION_CANCEL){
                if (isServiceReady()) {
                    if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                        controlPad.setImageResource(R.drawable.ic_mp_control_paused);
                    } else {
                        controlPad.setImageResource(R.drawable.ic_mp_control);
                    }
                } else {
                    controlPad.setImageResource(R.drawable.ic_mp_control);
                }
            }
            // Returning false leaves the event unconsumed, so the onClick listeners on the same
            // buttons still fire.
            return false;
        }
    };

    /**
     * Drags the mini icon window and treats a short tap as a request to expand. startRawX and
     * startRawY hold the finger's screen position at touch-down.
     */
    private View.OnTouchListener miniTouchListener = new View.OnTouchListener() {
        private float startRawX;
        private float startRawY;
        private float offsetX;
        private float offsetY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Window window = getWindow(0);
            if (window == null) {
                return false;
            }
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                startRawX = event.getRawX();
                startRawY = event.getRawY();

                // The grab offset keeps the same point of the icon under the finger. For example,
                // with miniX 0 and a touch at raw x 40, offsetX is -40; when the finger moves to x
                // 140 the window goes to x 100.
                offsetX = miniX - startRawX;
                offsetY = miniY - startRawY;

                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                final int viewWidth = view.getWidth();
                final int viewHeight = view.getHeight();
                final Point p = new Point();
                ScreenUtils.getScreenSize(MediaPlayerWindow.this, p);
                final int windowWidth = p.x;
                // The usable height excludes the status bar and the navigation bar, so the icon
                // cannot be dragged under either one.
                final int windowHeight = p.y - ScreenUtils.getStatusBarHeight(MediaPlayerWindow.this)
                        - ScreenUtils.getNavigationBarHeight(MediaPlayerWindow.this);
                float curRawX = event.getRawX();
                float curRawY = event.getRawY();
                // Clamped to the range 0 to screen width minus icon width. For example, a width of
                // 1080, an icon of 200 and a finger-plus-offset of 950 give x = 880.
                float newX = Math.min(windowWidth - viewWidth, Math.max(0, curRawX + offsetX));
                float newY = Math.min(windowHeight - viewHeight, Math.max(0, curRawY + offsetY));
                miniX = (int) newX;
                miniY = (int) newY;
                window.edit().setPosition(miniX, miniY).commit();
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                final float curRawX = event.getRawX();
                final float curRawY = event.getRawY();
                final float tapTreshold = 10.0f;
                float offsetX = curRawX - startRawX;
                float offsetY = curRawY - startRawY;
                // A release within 10 px of the touch-down point on both axes counts as a tap and
                // expands the player. These local offsets shadow the grab-offset fields.
                if (Math.abs(offsetX) < tapTreshold && Math.abs(offsetY) < tapTreshold) {
                    return expandToFullScreen();
                }
                // mini player touch event consumed
                return true;
            }

            return false;
        }
    };

    private final AdConfig adConfig = new AdConfig();
    /**
     * Once bound, the connection registers listeners, attaches the video view for DemoDeviceInfo
     * devices, starts pending autoplay and enables the controls when a mediaUrl is set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d(TAG, "onServiceConnected");
            playListService = ((MediaPlayListService.LocalBinder) service).getService();
            serviceBound = true;

            registerDeviceListeners();

            // set surface view
            if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                if (mediaSource != null && mediaSource.showsVideo()) {
                    videoView.setVisibility(View.VISIBLE);
                    MediaPlayerManager.getInstance().getPlayer().setMainView(videoView);
                } else {
                    videoView.setVisibility(View.INVISIBLE);
                    MediaPlayerManager.getInstance().getPlayer().setMainView(null);
                }
            }

            // This must run after playListService is assigned, because resumeIfAutoPlay does
            // nothing unless isServiceReady() is true.
            resumeIfAutoPlay();

            // set play button image
            if (mediaUrl != null && isServiceReady()) {
                seekBar.setEnabled(true);
                playPauseButton.setEnabled(true);

                controlPad.setImageResource(R.drawable.ic_mp_control_paused);
                if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                    controlPad.setImageResource(R.drawable.ic_mp_control_paused);
                } else {
                    controlPad.setImageResource(R.drawable.ic_mp_control);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG, "onServiceDisconnected");
            // Only the service-side listeners are removed here. The display and connection
            // listeners are removed in onClose and onConnectionFailed.
            playListService.removeStateListener(MediaPlayerWindow.this);
            playListService.removePlayListListener(MediaPlayerWindow.this);
            playListService = null;
            serviceBound = false;
        }

    };
    private PowerManager.WakeLock wakeLock = null;
    private Bundle launchBundle = null;
    private NowPlayingInfo nowPlayingInfo;

    /**
     * progress stores only user-made changes, so the labels follow the drag while it is in
     * progress, and the final value is sent when the finger lifts.
     */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        private class SeekRunnable implements Runnable {

            @Override
            public void run() {
                // The analytics label is the describeDuration bucket of the target position,
                // followed by the actual seek on the same thread.
                Analytics.sendEvent("media", "seek", describeDuration(SeekBarListener.this.progress));
                playListService.seekTo(SeekBarListener.this.progress);
            }
        }

        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                this.progress = progress;
                updateProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            MediaPlayerWindow.this.seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            MediaPlayerWindow.this.seeking = false;
            if (MediaPlayerWindow.this.hasMedia()) {
                // The seek runs on a new worker thread, and only when hasMedia() confirms that a
                // bound service has something loaded.
                new Thread(new SeekRunnable()).start();
            }
        }

    }

    /**
     * Guards every call into playListService. It is false before the bind completes and after an
     * unbind or a disconnect.
     */
    public boolean isServiceReady() {
        return playListService != null && serviceBound;
    }

    @Override
    public void notifyPlaylistChanged() {
        // loadPlaylist posts its list work to the main looper, so calling this from a service
        // thread is fine.
        if (playListService.getPlaylist() != null) {
            loadPlaylist(playListService.getPlaylist());
        }
    }

    @Override
    public void notifyPlaybackStopped() {
        closeWindow();
    }

    /**
     * Captures the item's fields, then on the main thread moves the list selection, sets the title
     * and thumbnail, and refreshes the notification text.
     */
    @Override
    public void notifyItemChanged(final MediaItem info, final int position) {
        final String name = info.getName();
        String path = info.getPath();
        final String thumbnail = info.getThumbnail();
        nowPlayingInfo = new NowPlayingInfo();

        info.getDuration();

        mainHandler.post(new Runnable() {

            @Override
            public void run() {

                playlistView.clearChoices();
                scrollToItem(position);


                if (playlistView.getAdapter() != null) {
                    ((MediaListAdapter) playlistView.getAdapter()).setItem(info, position);
                }
                mediaNameView.setText(name);
                extras.putString(KEY_THUMBNAIL, thumbnail);

                ImageLoaderHolder.getImageLoader(MediaPlayerWindow.this);

                // Items whose path starts with "/" use their own thumbnail. Otherwise extras is
                // read; since it was just given this item's thumbnail, a null thumbnail becomes ""
                // through getString's default.
                if (path != null && path.startsWith("/")) {
                    // for local media
                    thumbnailUrl = info.getThumbnail();
                } else {
                    thumbnailUrl = getThumbnailUrl();
                }

                notificationTitle = name;
                notificationText = "";

                // Music items put the artist in the notification's second line; other items leave
                // it empty.
                if (info instanceof MusicMediaItem) {
                    notificationText = ((MusicMediaItem)info).getArtist();
                }
                updateNotification();
            }
        });
    }

    /**
     * Builds the notification first, then loads the thumbnail asynchronously. It posts in every
     * terminal callback, with album art only on success, and posts nothing once the service is no
     * longer ready.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateNotification() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final Notification.Builder builder = buildNotification();

        // when ever update Notification, load it's thumbnail
        ImageLoaderHolder.getImageLoader(this).loadImage(thumbnailUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (isServiceReady()) {
                    Notification notification = builder.build();
                    notificationManager.notify(getNotificationId(), notification);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (isServiceReady()) {
                    // Kept so that getPersistentNotification(id) can reuse the last loaded art when the notification is
                    // rebuilt.
                    MediaPlayerWindow.this.albumArt = loadedImage;
                    builder.setLargeIcon(loadedImage);
                    Notification notification = builder.build();
                    notificationManager.notify(getNotificationId(), notification);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (isServiceReady()) {
                    Notification notification = builder.build();
                    notificationManager.notify(getNotificationId(), notification);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
        });
    }

    /**
     * One fixed id for every update, so each notify call replaces the previous media notification.
     */
    private int getNotificationId() {
        return getClass().hashCode() - 1;
    }

    private Bundle getLaunchBundle() {
        return launchBundle;
    }

    // save media playing state to extras
    private void saveWebVideoState(int result) {
        extras.putString("com.teltetix.remote.webUrl", this.getBundleWebUrl());
        extras.putString("com.teltetix.iezvu.urldivertinfoclass.video_url", mediaUrl);
        extras.putLong("com.teltetix.iezvu.urldivertinfoclass.duration", totalDuration);
        extras.putInt("com.teltetix.iezvu.urldivertinfoclass.result", result);
        extras.putString(KEY_TITLE, getBundleTitle());
        extras.putString(KEY_THUMBNAIL, getThumbnailUrl());
        if (getSessionId() != null && !getSessionId().isEmpty()) {
            extras.putString(KEY_SID, getSessionId());
        }
    }

    /**
     * Sends the tracker's JSON event to the JS bridge as "onMediaPlayerEvent". It does so only for
     * AirPlayMediaPlayer sources with a non-zero start time, and only logs the response or a
     * JSONException.
     */
    private void reportEvent(String event) {
        if (!(mediaSource instanceof AirPlayMediaPlayer)) {
            Log.d(TAG, "Only MediaControlOverPlayList should handle this");
            return;
        }

        if (playTracker.getStartTime() == 0) {
            Log.d(TAG, "invalid start time");
            return;
        }
        try {
            JSONObject obj = playTracker.buildEvent(event);
            JsBridgeManager.getInstance().sendEvent("onMediaPlayerEvent", obj.toString(), new JsBridge.JsEventCallback() {
                @Override
                public void onResponse(String dataJsonString, JsBridge.JsEventResponse response) {
                    Log.d(TAG, "handle: " + dataJsonString);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayer, final long time) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!controlsVisible) {
                    return;
                }
                if (!seeking) {
                    currentTime = time;
                    updateProgress(currentTime);
                }
                resetPlaybackUi();
            }
        });
    }

    @Override
    public void onPlaylistLoaded(MediaPlaylist mediaPlaylist) {
    }

    /**
     * Teardown order: stop the home watcher, release the wake lock, shut down the manager, report
     * CLOSE before the tracker reset, unregister the player listeners, restore the player state,
     * then stop and unbind the service.
     */
    @Override
    public boolean onClose(int id, Window window) { // do ACTION_CLOSE
        if (homeWatching) {
            homeWatcher.stopWatching();
            homeWatching = false;
        }
        releaseWakeLock();
        MediaPlayerManager.getInstance().setOverlay(null);
        MediaPlayerManager.getInstance().shutdown();

        // reportEvent reads playTracker, so it runs before playTracker.reset().
        reportEvent("CLOSE");
        playTracker.reset();
        MediaCounter.getInstance().reset();

        // unregister display session listener
        MediaPlayerManager.getInstance().getPlayer().removeDisplayListener(this);
        MediaPlayerManager.getInstance().getPlayer().removeConnectionListener(this);
        MediaPlayerManager.getInstance().getPlayer().releaseDisplaySession();

        MediaPlayerManager.getInstance().getPlayer().restorePreviousState();
        releaseService();

        // reset
        mediaUrl = null;

        return super.onClose(id, window);
    }

    /**
     * Cancels a pending close-button enable first, so hideRunnable does not run after window 0 is
     * closed.
     */
    private void closeWindow() {
        uiHandler.removeCallbacks(hideRunnable);
        close(0);
    }

    /**
     * True while bufferRetries is positive. mediaPlayerDidStop then keeps the buffering UI, and
     * mediaPlayerDidFailed replays on error 7.
     */
    private boolean hasPendingErrors() {
        return bufferRetries > 0;
    }

    /**
     * Clears the transitioning guard, shows the controls only if the chrome is visible, and hides
     * the buffering spinner.
     */
    private void resetPlaybackUi() {
        transitioning = false;
        if (playerControls != null && controlsVisible) {
            playerControls.setVisibility(View.VISIBLE);
        }
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only for DemoDeviceInfo devices. When the TextureView has no surface yet, the player's main
     * view is attached once the surface becomes available; an existing surface is left to
     * updateUi.
     */
    private void setupSurfaceListener() {
        if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo && videoView != null) {
            // (re)register surface query callback
            if (videoView.getSurfaceTexture() == null) {
                videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // Unregisters itself first, so the player is attached only once per
                        // registration.
                        videoView.setSurfaceTextureListener(null);
                        MediaPlayerManager.getInstance().getPlayer().setMainView(videoView);

                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        return false;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                    }
                });
            }
        }
    }

    /**
     * Buckets a duration in seconds for analytics labels. For example, 450 gives "< 10 minutes",
     * 3599 gives "< 1 hour", and 7200 or more gives "> 2 hours".
     */
    static String describeDuration(long duration) {
        String size = "> 2 hours";
        if (duration < 300) {
            size = "< 5 minutes";
        } else if (duration < 600) {
            size = "< 10 minutes";
        } else if (duration < 1800) {
            size = "< 30 minutes";
        } else if (duration < 3600) {
            size = "< 1 hour";
        } else if (duration < 7200) {
            size = "< 2 hours";
        }
        return size;
    }

    /**
     * With allowAll, any format MediaTypes supports is playable. Otherwise excluded formats are
     * rejected, except "rm" in any letter case, which must still be supported.
     */
    public static boolean isPlayableFormat(String format, boolean allowAll) {
        if (allowAll) {
            return MediaTypes.isSupported(format);
        }
        return MediaTypes.isSupported(format) && (!MediaTypes.isExcluded(format) || format.equalsIgnoreCase("rm"));
    }

    /**
     * Cancels each ad's pending refresh runnable before removing the ad view from thumbLayout and
     * destroying it. onHide calls this.
     */
    private void removeAds() {
        if (publisherAdView != null) {
            mainHandler.removeCallbacks(publisherAdRunnable);
            publisherAdRunnable = null;

            thumbLayout.removeView(publisherAdView);
            publisherAdView.destroy();
            publisherAdView = null;
        }
        if (adView != null) {
            mainHandler.removeCallbacks(adRunnable);
            adRunnable = null;

            thumbLayout.removeView(adView);
            adView.destroy();
            publisherAdView = null;
        }
    }

    /**
     * All requests use code 0; the action string is what keeps the PendingIntents apart, because
     * Intent equality compares actions. onStartCommand dispatches the three mediaplayer actions.
     */
    private PendingIntent buildActionIntent(String action) {
        Intent intent = new Intent(this, MediaPlayerWindow.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntentCompat.getServiceCompat(this, 0, intent, 0);
        return pendingIntent;
    }

    private Notification.Builder buildNotification() {
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_music_album);

        Notification.Builder builder = null;
        // createNotificationChannel is called on every build, which Android accepts for an
        // existing id. The low importance keeps the ongoing notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String NOTIFICATION_CHANNEL_ID = "MediaPlayerWindowChannel";
            String channelName = "MediaPlayer";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            notificationChannel.setDescription(channelName);
            mNotificationManager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(this, notificationChannel.getId())
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setContentIntent(buildActionIntent("SHOW"))
                    .setSmallIcon(getAppIcon())
                    .setOngoing(true)
                    .setLargeIcon(largeIcon);
        } else {
            builder = new Notification.Builder(this)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setContentIntent(buildActionIntent("SHOW"))
                    .setSmallIcon(getAppIcon())
                    .setOngoing(true)
                    .setLargeIcon(largeIcon);
        }


        int playIconId = R.drawable.ic_mediaplayer_play;
        // The play/pause icon reflects the state when the notification is built, so
        // togglePlayPause and mediaPlayerDidStart rebuild it through updateNotification.
        if (playListService != null && playListService.getState() == MediaPlayerApi.State.PLAYING) {
            playIconId = R.drawable.ic_mediaplayer_pause;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.addAction(R.drawable.ic_mediaplayer_previous, "Previous",
                    buildActionIntent("mediaplayer.action_previous"));
            builder.addAction(playIconId, "PlayPause",
                    buildActionIntent("mediaplayer.action_playpause"));
            builder.addAction(R.drawable.ic_mediaplayer_next, "Next",
                    buildActionIntent("mediaplayer.action_next"));

            // Indices 0, 1 and 2 put previous, play/pause and next in the collapsed media layout,
            // in the order the actions were added.
            Notification.MediaStyle style = new Notification.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2);

            builder.setColor(getResources().getColor(R.color.notification_blue)).setStyle(style);
        } else {
            builder.addAction(R.drawable.ic_mediaplayer_previous, "",
                    buildActionIntent("mediaplayer.action_previous"));
            builder.addAction(playIconId, "",
                    buildActionIntent("mediaplayer.action_playpause"));
            builder.addAction(R.drawable.ic_mediaplayer_next, "",
                    buildActionIntent("mediaplayer.action_next"));
        }
        return builder;
    }

    @Override
    public void roleDidChange(DisplayApi display, DisplayApi.Role role) {
    }

    /**
     * Resends the last image after a display size change unless the player is in STREAM state. Any
     * exception is printed and swallowed.
     */
    @Override
    public void positionDidChange(DisplayApi display, int width, int height) {
        try {
            ApiManager.State state = MediaPlayerManager.getInstance().getPlayer().getCurrentState();
            if (state == ApiManager.State.STREAM) {
                return;
            }
            display.resendLastImage();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Views must exist before updateUi, which reads them. The notification text starts as the
     * fixed prompt returned by getPersistentNotificationMessage(id).
     */
    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns frame itself, so every later findViewById
        // searches the whole window content.
        rootView = inflater.inflate(R.layout.media_streaming, frame, true);

        notificationTitle = getPersistentNotificationTitle(id);
        notificationText = getPersistentNotificationMessage(id);
        initViews();
        updateUi();
    }

    /**
     * Caches every view and wires its listener. createAndAttachView calls it before updateUi,
     * which reads these fields.
     */
    private void initViews() {
        if (shortDurationFormat == null) {
            shortDurationFormat = getString(R.string.durationformatshort);
        }
        if (longDurationFormat == null) {
            longDurationFormat = getString(R.string.durationformatlong);
        }
        controlPad = (ImageView) rootView.findViewById(R.id.iv_control_pad);

        playerControls = rootView.findViewById(R.id.player_controls);
        bufferingIndicator = rootView.findViewById(R.id.buffering_indicator);

        mediaNameView = (TextView) rootView.findViewById(R.id.textView_media_name);
        mediaNameView.setSelected(true);
        elapsedView = (TextView) rootView.findViewById(R.id.textView_elapse);
        remainingView = (TextView) rootView.findViewById(R.id.textView_remaining);

        playPauseButton = (Button) rootView.findViewById(R.id.button_play_pause);

        drawerLayout = rootView.findViewById(R.id.drawer_layout);
        miniPlayer = (ImageView) rootView.findViewById(R.id.mini_media_player);
        miniPlayer.setOnTouchListener(miniTouchListener);
        bottomSheetView = (RelativeLayout) rootView.findViewById(R.id.bottom_sheet);
        // BottomSheetBehavior.from only works if bottom_sheet sits in a CoordinatorLayout with a
        // bottom-sheet behavior in the layout.
        seatSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        playlistView = (ListView) rootView.findViewById(R.id.now_playing_list);

        int color =  getResources().getColor(R.color.background_media_item_list_fragment_color);
        playlistView.setBackgroundColor(color);
        playlistView.setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.music_list_divider));
        playlistView.setDividerHeight(1);

        // listen for scroll change
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoaderHolder.getImageLoader(this), false, true);
        playlistView.setOnScrollListener(listener);

        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isServiceReady()) {
                    return ;
                }
                // Tapping the item already playing does nothing. Any other row shows buffering and
                // asks the service to play that index.
                if (position != playListService.getCurrentIndex()) {
                    showBuffering();
                    playListService.playAt(position);
                }
            }
        });

        nowPlayingButton = (ImageButton) rootView.findViewById(R.id.btn_now_playing);
        nowPlayingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBottomSheet();
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        playPauseButton.setOnTouchListener(buttonTouchListener);

        volumeDownButton = rootView.findViewById(R.id.button_volume_down);
        volumeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isServiceReady()) {
                    playListService.decreaseVolume();
                }
            }
        });
        volumeDownButton.setOnTouchListener(buttonTouchListener);

        volumeUpButton = rootView.findViewById(R.id.button_volume_up);
        volumeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isServiceReady()) {
                    playListService.increaseVolume();
                }
            }
        });
        volumeUpButton.setOnTouchListener(buttonTouchListener);

        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());

        nextButton = (Button) rootView.findViewById(R.id.media_streaming_next);
        nextButton.setOnTouchListener(buttonTouchListener);
        prevButton = (Button) rootView.findViewById(R.id.media_streaming_previous);
        prevButton.setOnTouchListener(buttonTouchListener);

        hideButton = (ImageView) rootView.findViewById(R.id.btn_hide);
        hideButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onHideRequested();
            }
        });

        closeButton = (ImageView) rootView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
            }
        });

        videoView = (TextureView) rootView.findViewById(R.id.videoview);
        // Single taps toggle the chrome, but the root container only feeds this detector for
        // DemoDeviceInfo devices that have a media source.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleChrome();
                return true;
            }
        });
        rootContainer = (RelativeLayout) rootView.findViewById(R.id.root_container);
        rootContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mediaSource != null && MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                    return gestureDetector.onTouchEvent(motionEvent);
                }
                // Other devices return false, so touches reach the views underneath.
                return false;
            }
        });

        // hide the player on home key events
        homeWatcher = new HomeWatcher(this);
        // Home and recent-apps both go through onHideRequested, so they shrink the player only
        // when the close button is enabled.
        homeWatcher.setListener(new HomeKeyListener() {
            @Override
            public void onHomePressed() {
                onHideRequested();
            }

            @Override
            public void onRecentAppsPressed() {
                onHideRequested();
            }

        });

        // size the playlist sheet once the thumbnail layout has been measured
        thumbLayout = (RelativeLayout) rootView.findViewById(R.id.media_thumb_layout);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first, so later layout passes do not resize the sheet again. The
                // sheet height becomes the thumb height plus the status bar height.
                thumbLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                Log.d(TAG, "onGlobalLayout: " + thumbLayout.getWidth() + " h " + thumbLayout.getHeight());
                ViewGroup.LayoutParams layoutParams = bottomSheetView.getLayoutParams();
                layoutParams.height = thumbLayout.getHeight() + ScreenUtils.getStatusBarHeight(getApplicationContext());
                bottomSheetView.setLayoutParams(layoutParams);
                bottomSheetView.invalidate();
            }
        };
        thumbLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * The close button's enabled state doubles as a gate: on PigeonDeviceInfo devices,
     * scheduleAutoHide disables it for WIFI_DISPLAY_TIMEOUT after remote playback starts.
     */
    private void onHideRequested() {
        if (closeButton.isEnabled()) {
            showMiniPlayer();
        }
    }

    /**
     * Turns the mini icon back into a full-screen portrait window at the origin. It returns false
     * if window 0 does not exist yet; the mini touch listener returns this result as its consumed
     * flag.
     */
    private boolean expandToFullScreen() {
        Window window = getWindow(0);
        if (window == null) {
            return false;
        }
        final WindowManager.LayoutParams layoutParams = window.getLayoutParams();
        // The layout params are changed in place, and the empty edit().commit() pushes them to the
        // window manager.
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        window.edit().commit();
        drawerLayout.setVisibility(View.VISIBLE);
        miniPlayer.setVisibility(View.GONE);
        return true;
    }

    /**
     * Flips the header, the player controls and the status bar together; controlsVisible changes
     * only after the views.
     */
    private void toggleChrome() {
        if (controlsVisible) { // visible
            rootView.findViewById(R.id.header).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.player_controls).setVisibility(View.INVISIBLE);
            hideSystemUi();
        } else {
            rootView.findViewById(R.id.header).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.player_controls).setVisibility(View.VISIBLE);
            showSystemUi();
        }
        controlsVisible = !controlsVisible;
    }

    private void hideSystemUi() {
        FrameLayout frame = getWindow(0);
        if (frame != null) {
            // hide status bar
            frame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void showSystemUi() {
        FrameLayout frame = getWindow(0);
        if (frame != null) {
            // show status bar
            frame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Returns early if already mini. Otherwise it swaps the drawer for the icon, reports HIDE and
     * places the window: for example, a 1920 px screen height with a 63 px status bar, a 126 px
     * navigation bar and a 150 px icon gives miniY = 1581.
     */
    private boolean showMiniPlayer() {
        if (miniPlayer.getVisibility() == View.VISIBLE) {
            return true;
        }
        drawerLayout.setVisibility(View.GONE);
        miniPlayer.setVisibility(View.VISIBLE);

        // restore window position
        Window window = getWindow(0);
        if (window == null) {
            return false;
        }
        reportEvent("HIDE");

        if (miniX == 0 && miniY == 0) {
            // set initial position
            final Point p = new Point();
            ScreenUtils.getScreenSize(MediaPlayerWindow.this, p);
            miniY = p.y - ScreenUtils.getStatusBarHeight(MediaPlayerWindow.this)
                    - ScreenUtils.getNavigationBarHeight(MediaPlayerWindow.this)
                    - miniPlayer.getDrawable().getIntrinsicHeight();
            miniX = 0;
        }

        final WindowManager.LayoutParams layoutParams = window.getLayoutParams();
        // The orientation is left unspecified so the mini icon follows the device, unlike the
        // portrait-locked full view.
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.x = miniX;
        layoutParams.y = miniY;
        window.edit().commit();

        // update window z order
        bringToFront(window);
        return true;
    }

    /**
     * Only forwards to MediaPlayerManager.releasePlayerState(); no volume level is changed here.
     */
    private void handleVolumeUp() {
        MediaPlayerManager.getInstance().releasePlayerState();
    }

    /**
     * Only forwards to MediaPlayerManager.closePlayer().
     */
    private void handleVolumeDown() {
        MediaPlayerManager.getInstance().closePlayer();
    }

    /**
     * Only key-up events are handled here. Back shrinks the player and is consumed, the volume
     * keys return false after their handler runs, and all other keys, as well as every key-down,
     * go to the superclass.
     */
    @Override
    public boolean onKeyEvent(int id, Window window, KeyEvent event) {
        if (KeyEvent.ACTION_UP == event.getAction()) {
            if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                onHideRequested();
                return true;
            } else if (KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode()) {
                handleVolumeUp();
                return false;
            } else if (KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode()) {
                handleVolumeDown();
                return false;
            }
        }

        return super.onKeyEvent(id, window, event);
    }

    @Override
    public int getAppIcon() {
        return R.drawable.ic_notification;
    }

    @Override
    public String getAppName() {
        return "MediaPlayer";
    }

    @Override
    public Animation j(int id) {
        return null;
    }

    @Override
    public Animation r(int id) {
        return null;
    }

    @Override
    public String getPersistentNotificationMessage(int id) {
        return "Click to show the MediaPlayer";
    }

    /**
     * Tapping the persistent notification sends StandOut's show intent for this window id.
     */
    @Override
    public Intent getPersistentNotificationIntent(int id) {
        return StandOutWindow.getShowIntent(this, MediaPlayerWindow.class, id);
    }

    /**
     * Adds FLAG_PLAYER to whatever flags StandOut applies by default.
     */
    @Override
    public int getFlags(int id) {
        return super.getFlags(id) | WindowFlags.FLAG_PLAYER;
    }

    /**
     * The initial window is full screen, portrait and at the origin. Hardware acceleration is
     * required for the TextureView to render.
     */
    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        StandOutLayoutParams params = new StandOutLayoutParams(id, width, height, 0, 0);
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        params.flags = params.flags | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        return params;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public Notification getPersistentNotification(int id) {

        // Reuses the last album art that loaded, so a rebuilt notification does not fall back to
        // the default icon when art is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = buildNotification();
            if (albumArt != null) {
                builder.setLargeIcon(albumArt);
            }
            return builder.build();
        }

        return super.getPersistentNotification(id);
    }

    /**
     * Calls stop(), not pause(), and only while the service reports PLAYING; afterwards
     * togglePlayPause takes the STOPPED branch.
     */
    public void pausePlayback() {

        if (isServiceReady() && playListService.getState() == MediaPlayerApi.State.PLAYING) {
            playListService.stop();
        }
    }

    /**
     * Starts the current media again through playCurrent rather than resuming, and does nothing if
     * mediaUrl is null.
     */
    private void resumePlayback() {
        if (mediaUrl != null) {
            playCurrent();
        }
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even after its host has saved state; the
     * isAdded check skips a dialog that is not shown.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Creates and acquires at most one partial wake lock, which keeps the CPU running while the
     * screen may turn off. releaseWakeLock clears the field so a later call creates a new lock.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MediaService");
            wakeLock = lock;
            if (lock != null) {
                lock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Reads the web page URL that saveWebVideoState and the web item constructor use; it returns
     * null when no value is stored.
     */
    private String getBundleWebUrl() {
        if (extras == null)
            return null;

        return extras.getString("com.teltetix.remote.webUrl");
    }

    /**
     * Making the sheet non-hideable while expanded stops it from being swiped away completely.
     */
    private void expandBottomSheet() {
        if (seatSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            seatSheetBehavior.setHideable(false);
            seatSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * BottomSheetBehavior accepts STATE_HIDDEN only while hideable is true, so that is set first.
     */
    private void collapseBottomSheet() {
        if (seatSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            seatSheetBehavior.setHideable(true);
            seatSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    private void toggleBottomSheet() {
        if (seatSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            expandBottomSheet();
        } else {
            collapseBottomSheet();
        }
    }

    /**
     * Registers this object for state and playlist changes, then fills the list from whatever
     * playlist the service already holds.
     */
    private void registerPlaylistListeners() {
        if (isServiceReady()) {
            playListService.addStateListener(this);
            playListService.addPlayListListener(this);
            if (playListService.getPlaylist() != null) {
                loadPlaylist(playListService.getPlaylist());
            }
        }
    }

    /**
     * Called from onServiceConnected. The display and connection listeners go on the shared
     * player, and the playlist listeners on the service.
     */
    private void registerDeviceListeners() {
        MediaPlayerManager.getInstance().getPlayer().addDisplayListener(this);
        MediaPlayerManager.getInstance().getPlayer().addConnectionListener(this);

        registerPlaylistListeners();
    }

    /**
     * For a non-empty list, the list is built and selected on the main thread, and the sheet is
     * expanded except for demo video, where it collapses. For null or empty input, the list is
     * cleared right away on the calling thread.
     */
    private void loadPlaylist(final ArrayList<MediaItem> items) {
        if (items != null && items.size() > 0) {
            // This local handler shadows the mainHandler field but also targets the main looper.
            Handler mainHandler = new Handler(getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    MediaPlayerWindow.this.updateNavButtons(items);
                    MediaListAdapter adapter = new MediaListAdapter(MediaPlayerWindow.this, items);
                    nowPlayingButton.setVisibility(View.VISIBLE);
                    playlistView.setAdapter(adapter);
                    int position = 0;
                    if (isServiceReady()) {
                        position = playListService.getCurrentIndex();
                    }

                    scrollToItem(position);
                    if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                        if (mediaSource != null && mediaSource.showsVideo()) {
                            collapseBottomSheet();
                        } else {
                            expandBottomSheet();
                        }
                    } else {
                        expandBottomSheet();
                    }
                }
            };
            mainHandler.post(runnable);
        } else {
            nowPlayingButton.setVisibility(View.INVISIBLE);
            collapseBottomSheet();
            playlistView.setAdapter(null);
        }
    }

    /**
     * Disables the close button and restarts the WIFI_DISPLAY_TIMEOUT countdown that enables it
     * again.
     */
    private void scheduleAutoHide() {
        // only for Pigeon devices
        if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof PigeonDeviceInfo) {
            closeButton.setEnabled(false);
            uiHandler.removeCallbacks(hideRunnable);
            uiHandler.postDelayed(hideRunnable, WIFI_DISPLAY_TIMEOUT);
        }
    }

    // enable the close button right away if it is still disabled
    private void scheduleHide() {
        // The pending delayed enable is cancelled first, so hideRunnable is not left queued twice.
        uiHandler.removeCallbacks(hideRunnable);
        if (!closeButton.isEnabled()) {
            uiHandler.post(hideRunnable);
        }
    }

    /**
     * Reset to 0 when a duration arrives and when startPlayback begins. While it is positive,
     * error 7 replays the media and a stop keeps the buffering indicator on.
     */
    private int bufferRetries = 0;

    /**
     * Marks the start of a new item: it re-arms the history upload, shows the video view for demo
     * video, stores the duration, zeroes the progress and clears buffering.
     */
    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayer, final long duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                historyUploaded = false;

                // update webview video playing state
                if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                    if (mediaSource != null && mediaSource.showsVideo()) {
                        videoView.setVisibility(View.VISIBLE);
                    } else {
                        videoView.setVisibility(View.INVISIBLE);
                    }
                }

                // if buffer retry is set, reset it
                bufferRetries = 0;
                totalDuration = duration;
                currentTime = 0;
                updateProgress(currentTime);

                resetPlaybackUi();
            }
        });
    }

    @Override
    public void mediaPlayerDidFailed(final MediaPlayerApi mediaPlayer, final int error, final String desc) {
        // Error 7 with retries pending replays the current media. Every other failure clears the
        // playback fields, with -1 marking an unknown duration, and goes to handleFailure.
        if (error == 7 && bufferRetries > 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    playCurrent();
                }
            });
        } else {
            // getLaunchBundle() is expected to be non-null here; onReceiveData sets it before any
            // playback starts.
            if (getLaunchBundle().getBoolean(SAVE_WEB_VIDEO, false)) {
                saveWebVideoState(error);
            }

            Log.e(TAG, "medisStreamingFail:" + error);

            // reset
            mediaUrl = null;
            currentTime = 0;
            totalDuration = -1;

            handleFailure(error, desc);
        }
    }

    @Override
    public void mediaPlayerDidStart(final MediaPlayerApi mediaPlayer) {
        playTracker.start();
        // the phone's volume reaches the receiver while the player plays; shutdown() on close unregisters it
        MediaPlayerManager.getInstance().registerMediaReceiver();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The close button is enabled at once because playback has started, which ends the
                // PigeonDeviceInfo countdown early.
                scheduleHide(); // close button works now
                if (playPauseButton != null) {
                    if (mediaPlayer.getState() == MediaPlayerApi.State.PLAYING) {
                        controlPad.setImageResource(R.drawable.ic_mp_control_paused);
                    } else {
                        controlPad.setImageResource(R.drawable.ic_mp_control);
                    }
                }

                // A live stream has no duration callback to clear the spinner, so it stays until
                // the first time tick calls resetPlaybackUi.
                if (isLiveStream()) {
                    showBuffering();
                }

                if (getLaunchBundle().getBoolean(SAVE_WEB_VIDEO, false)) {
                    saveWebVideoState(0);
                }

                updateNotification();
            }
        });
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi mediaPlayer, MediaPlayerApi.Cause cause) {
        // The duration is reset right away on the calling thread; only the view changes are
        // posted.
        totalDuration = -1; // reset duration
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
                    videoView.setVisibility(View.INVISIBLE);
                }
                if (playPauseButton != null) {
                    controlPad.setImageResource(R.drawable.ic_mp_control);
                }
                // With a retry pending, the buffering indicator stays visible across the stop.
                if (!hasPendingErrors()) {
                    resetPlaybackUi();
                }
            }
        });
    }

    /**
     * Marks the row as checked, then scrolls the checked position to the top of the list.
     */
    private void scrollToItem(final int position) {
        playlistView.setItemChecked(position, true);
        playlistView.smoothScrollToPositionFromTop(playlistView.getCheckedItemPosition(), 0);
    }

    /**
     * Only acts when bound, with a mediaUrl and the autoplay flag set. It clears the flag, plays,
     * then seeks to the saved currentTime truncated to int.
     */
    private void resumeIfAutoPlay() {
        if (isServiceReady() && mediaUrl != null) {
            if (autoPlay) {
                autoPlay = false;
                playCurrent();
                if (currentTime != 0 && hasMedia()) {
                    playListService.seekTo((int)currentTime);
                }
            }
        }

    }

    /**
     * Sets restarting so the next onReceiveData rebinds the service. For error 7 it also enables
     * the close button, then either notifies the registered overlay or shows the error itself.
     */
    private void handleFailure(final int error, final String desc) {

        restarting = true;

        if (error == 7) {
            scheduleHide();
        }

        if (streamListener != null) {
            streamListener.onStreamError(error);
        } else {
            // automatically play next if user didn't register
            showError(error, desc);
        }
    }

    private StreamErrorListener streamListener;

    private void showError(final int errorType, final String desc) {

        // Without an activity there is no context for the toast, so nothing is shown and the
        // playlist does not advance.
        if (getActivity() == null) {
            return;
        }

        int stringId = R.string.message_media_streaming_falied;
        // Codes 2 to 7 get specific messages; any other code keeps the generic streaming-failed
        // text.
        switch (errorType) {
            case 2:
                stringId = R.string.message_streaming_initialization_failed;
                break;
            case 3:
                stringId = R.string.message_streaming_occupied_by_other_user;
                break;
            case 4:
                stringId = R.string.message_streaming_occupied_by_other_streaming;
                break;
            case 5:
                stringId = R.string.message_unsupported_corrupted_file;
                break;
            case 6:
                stringId = R.string.message_streaming_aborted;
                break;
            case 7:
                stringId = R.string.message_streaming_invalid_url;
                break;
        }

        // desc is parsed as a JSON PlaylistItem. A null desc gives a null object and an empty
        // suffix. Otherwise the code is appended in parentheses after the localized message.
        PlaylistItem errMsg = new Gson().fromJson(desc, PlaylistItem.class);
        String ercode = errMsg != null ? "(" + errMsg.getErcode() + ")" : "";

        final String err_msg = getString(stringId) + ercode;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), err_msg, Toast.LENGTH_SHORT).show();
                // Off PigeonDevice players, a failure before the last item plays the next one, and
                // a failure on the last item or with no list closes the window. For example, with
                // 3 items, a failure at index 1 plays the next item and a failure at index 2
                // closes.
                if (playListService != null) {
                    ArrayList<MediaItem> list = playListService.getPlaylist();
                    if (list != null && playListService.getCurrentIndex() != (list.size()-1)) {
                        if (!MediaPlayerManager.getInstance().isPigeonDevice()) {
                            playListService.playNext();
                        }
                    } else if (!MediaPlayerManager.getInstance().isPigeonDevice()) {
                        closeWindow();
                    }
                }
            }
        });
    }

    /**
     * Comes from MediaPlayerManager and can be null, which showError checks for.
     */
    public Activity getActivity() {
        return MediaPlayerManager.getInstance().getActivity();
    }

    /**
     * For playing local or streaming
     */
    public void playCurrent() {
        // Buffering is shown first in both paths. PigeonDevice players send playlistJson to the
        // service, while others start from mediaUrl.
        showBuffering();

        if (MediaPlayerManager.getInstance().isPigeonDevice()) {
            playRemoteUrl(playlistJson);
        } else {
            startPlayback(mediaUrl);
        }
    }

    private void showBuffering() {
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The image changes only when pause or resume reports success, and a STOPPED player is
     * restarted. The notification is rebuilt in every case so its play/pause icon matches.
     */
    private void togglePlayPause() {
        if (isServiceReady()) {
            if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                if (playListService.pause()) {
                    controlPad.setImageResource(R.drawable.ic_mp_control);
                }
            } else if (playListService.getState() == MediaPlayerApi.State.PAUSED) {
                if (playListService.resume()) {
                    controlPad.setImageResource(R.drawable.ic_mp_control_paused);
                }
            } else if (playListService.getState() == MediaPlayerApi.State.STOPPED) {
                resumePlayback();
            }

            updateNotification();
        }
    }

    /**
     * Needs a ready service and either a mediaUrl or a JSON playlist.
     */
    final boolean hasMedia() {
        return isServiceReady() && (mediaUrl != null || playlistJson != null);
    }

    private boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // The first in the list of RunningTasks is always the foreground task.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ActivityManager.RunningTaskInfo foregroundTaskInfo = tasks.get(0);
        String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
        String pkgName = getPackageName();
        return pkgName.equals(foregroundTaskPackageName);
    }

    /**
     * -1 is also written on stop, failure and connection failure, so those states read as live
     * until a duration arrives.
     */
    private final boolean isLiveStream() {
        return totalDuration == -1;
    }

    /**
     * Clears the retry count and shows the launch title before playUrl starts the service's
     * playlist.
     */
    private void startPlayback(String url) {
        bufferRetries = 0;
        mediaNameView.setText(getBundleTitle());
        playUrl(url);
    }

    /**
     * PigeonDevice path: it hands the media source and the JSON to the service, then starts the
     * close-button countdown.
     */
    private void playRemoteUrl(String url) {
        if (url != null && isServiceReady()) {
            mediaNameView.setText(getBundleTitle());
            playListService.setMediaSource(this.mediaSource);
            playListService.playRemote(url);
            scheduleAutoHide();
        }
    }

    private void playUrl(String url) {
        if(url != null) {
            Uri uri = Uri.parse(url);
            // The analytics label is the URL's host when it has one, otherwise its scheme.
            Analytics.sendEvent("media", "play", uri.getHost() != null ? uri.getHost() : uri.getScheme());
            if (isServiceReady()) {
                playListService.setMediaSource(this.mediaSource);
                // Playback starts from startIndex in the service's playlist; the URL is used only
                // for the null check and the analytics label.
                playListService.playAt(startIndex);
                startIndex = 0;
                showBuffering();
                scheduleAutoHide();
            }
        }
    }

    private void playNext() {
        if (isServiceReady()) {
            // The guard drops repeated taps until resetPlaybackUi clears transitioning. The
            // category label defaults to "default", and launchBundle must already be set.
            if (transitioning) {
                return;
            }
            transitioning = true;
            showBuffering();
            Analytics.sendEvent("media", "playnext",
                    getLaunchBundle().getString(KEY_CATEGORY) != null ? getLaunchBundle().getString(KEY_CATEGORY) : "default");

            playListService.playNext();
        }
    }

    private void playPrevious() {
        if (isServiceReady()) {
            if (transitioning) {
                return;
            }
            transitioning = true;
            showBuffering();
            Analytics.sendEvent("media", "playprevious",
                    getLaunchBundle().getString(KEY_CATEGORY) != null ? getLaunchBundle().getString(KEY_CATEGORY) : "default");

            playListService.playPrevious();
        }
    }

    /**
     * Both buttons are disabled only for a one-item playlist from an AirPlayMediaPlayer source;
     * all other cases enable them.
     */
    private void updateNavButtons(ArrayList<MediaItem> playlist) {
        if (playlist.size() == 1 && mediaSource instanceof AirPlayMediaPlayer) {
            nextButton.setEnabled(false);
            prevButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
            prevButton.setEnabled(true);
        }
    }

    final void updateProgress(long progress) {
        if (seekBar != null) {
            // The seek bar is disabled when the duration is 0 or -1. For example, with
            // totalDuration 4000 and progress 100, elapsed uses the short format and the remaining
            // 3900 uses the long format.
            seekBar.setMax((int) totalDuration);
            seekBar.setProgress((int) progress);
            if (totalDuration > 0) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
            }
        }

        if (elapsedView != null) {
            String format = progress < 3600 ? shortDurationFormat : longDurationFormat;
            String elapse = AppRestarter.formatDuration(format, progress);
            elapsedView.setText(elapse);
        }
        if (remainingView != null) {
            String format = (totalDuration - progress) < 3600 ? shortDurationFormat : longDurationFormat;
            String remaining = AppRestarter.formatDuration(format, totalDuration - progress);
            remainingView.setText("-" + remaining);
            if (totalDuration > 0) {
                remainingView.setVisibility(View.VISIBLE);
            } else {
                remainingView.setVisibility(View.INVISIBLE);
            }
        }

        int validDuration = this.getResources().getInteger(R.integer.HISTORY_VALID_DURATION);
        // The progress is multiplied by 1000 before it is compared with the HISTORY_VALID_DURATION
        // resource. The upload happens at most once per item and only for AirPlayMediaPlayer
        // sources, whose checked list item is cast to VideoMediaItem.
        if (!historyUploaded && ((progress * 1000) > validDuration) && mediaSource instanceof AirPlayMediaPlayer) {
            historyUploaded = true;

            // upload play history
            VideoMediaItem mediaItem = (VideoMediaItem)playlistView.getAdapter().getItem(playlistView.getCheckedItemPosition());
            if (mediaItem != null) {
                Log.d(TAG, "Upload history for " + mediaItem.getName() + " , page: " + mediaItem.getPage());
                EZChannelHelper.addToHistory(getActivity(), mediaItem);
            } else {
                Log.e(TAG, "Try to upload hisotory but current media is null!");
            }
        }
    }

    /**
     * Order: stop playback, start the standby image when the player is authorized and not
     * capturing, release the player, unbind, stop the background service, then clear both media
     * references.
     */
    private void releaseService() {
        // Wrap up the MediaPlayer.
        if (isServiceReady()) {
            playListService.stop();
        }

        // resume standby
        if (MediaPlayerManager.getInstance().getPlayer().isAuthorized() &&
                MediaPlayerManager.getInstance().getPlayer().getCurrentState() != ApiManager.State.CAPTURE) {
            StreamingStandby.startStandbyImage(this);
        }

        if (isServiceReady()) {
            playListService.releasePlayer(null);
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            playListService = null;
        }

        // stop background service
        stopService(new Intent(this, MediaPlayListService.class));
        mediaUrl = null;
        playlistJson = null;
    }

    /**
     * Records in private preferences that the first-hide guide has been launched.
     */
    private void saveGuideShown(boolean shown) {
        SharedPreferences preferences = getSharedPreferences("mediaplayer_guide", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("mediaplayer_guide_init", shown);
        editor.commit();
    }

    private boolean isGuideShown() {
        SharedPreferences preferences = getSharedPreferences("mediaplayer_guide", Context.MODE_PRIVATE);
        return preferences.getBoolean("mediaplayer_guide_init", false);
    }

    /**
     * While the player is hidden, the media receiver is registered only if the app is in the
     * foreground, the sheet collapses, the home watcher stops and the ads are removed. The guide
     * activity opens once, and FLAG_ACTIVITY_NEW_TASK is needed because it starts from a service.
     */
    @Override
    public boolean onHide(int id, Window window) {
        showSystemUi();
        if (isAppInForeground()) {
            MediaPlayerManager.getInstance().registerMediaReceiver();
        }
        if (drawerLayout != null) {
            collapseBottomSheet();
        }
        homeWatcher.stopWatching();
        homeWatching = false;
        removeAds();

        if (!isGuideShown()) {
            Intent i = new Intent(this, com.teltetix.ezdisplay.service.MediaPlayerGuideActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            saveGuideShown(true);
        }
        return super.onHide(id, window);
    }

    @Override
    public boolean onFocusChange(int id, Window window, boolean show) {
        return super.onFocusChange(id, window, show);
    }

    /**
     * Reverses onHide: it unregisters the media receiver, starts the home watcher, refreshes the
     * UI and surface, switches the player to stream state and expands to full screen.
     */
    @Override
    public boolean onShow(int id, Window window) {
        StatusBarUtils.collapseStatusBar(this);
        MediaPlayerManager.getInstance().unregisterMediaReceiver();
        homeWatcher.startWatching();
        homeWatching = true;

        updateUi();
        setupSurfaceListener();

        MediaPlayerManager.getInstance().getPlayer().switchToStreamState();

        expandToFullScreen();
        return super.onShow(id, window);
    }

    private void updateUi() {
        // controlsVisible is set to true just above, so for demo video toggleChrome always hides
        // the chrome immediately.
        controlsVisible = true;
        rootView.findViewById(R.id.header).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.player_controls).setVisibility(View.VISIBLE);
        if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
            if (mediaSource != null && mediaSource.showsVideo()) {
                if (controlsVisible) {
                    toggleChrome();
                }
                videoView.setVisibility(View.VISIBLE);
                MediaPlayerManager.getInstance().getPlayer().setMainView(videoView);
            } else {
                videoView.setVisibility(View.INVISIBLE);
                videoView.setSurfaceTextureListener(null);
                MediaPlayerManager.getInstance().getPlayer().setMainView(null);
            }
        } else {
            videoView.setVisibility(View.INVISIBLE);
        }

        // set play button image
        if (mediaUrl != null && isServiceReady()) {
            playPauseButton.setEnabled(true);
            seekBar.setEnabled(true);

            if (playListService.getState() == MediaPlayerApi.State.PLAYING) {
                // The spinner shows until the next time tick calls resetPlaybackUi.
                showBuffering();
                controlPad.setImageResource(R.drawable.ic_mp_control_paused);
            } else {
                controlPad.setImageResource(R.drawable.ic_mp_control);
            }
        } else {
            playPauseButton.setEnabled(false);
            seekBar.setEnabled(false);
        }

        updateProgress(currentTime);
        if (getLaunchBundle() != null && getLaunchBundle().getBoolean(KEY_SHOW_PREV_NEXT_BUTTON, false)) {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            // The click listeners are reassigned on each refresh; the touch listeners set in
            // initViews stay.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playNext();
                }
            });
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playPrevious();
                }
            });
        } else {
            nextButton.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        final Window window = getWindow(id);

        // CHANGE_PLAYLIST is reported before the start time is overwritten, so the event still
        // uses the previous session's tracker.
        reportEvent("CHANGE_PLAYLIST"); // on the case MediaPlayer.c(data) is called, we need to make a change on tracker
        playTracker.setStartTime(System.currentTimeMillis());

        switch (requestCode) {
            case 3: // media url, optionally with a playlist
                ArrayList<String> mediaPlaylist = null;
                launchBundle = data;
                if (launchBundle != null) {
                    // Missing keys give 0 for the longs and false for autoplay, through the Bundle
                    // defaults.
                    totalDuration = launchBundle.getLong("total_duration");
                    currentTime = launchBundle.getLong("current_time");
                    mediaUrl = launchBundle.getString("media_url");
                    extras = launchBundle.getParcelable("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key");
                    autoPlay = launchBundle.getBoolean("autoplay");
                    subtitlePath = launchBundle.getString("subtitle_path");
                    launchBundle.getLong("content_length");
                    // get Playlist from Bundle
                    mediaPlaylist = launchBundle.getStringArrayList("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key");
                    playlistJson = launchBundle.getString("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key");
                }
                this.mediaSource = new PlaylistPlayer(this.getActivity(), MediaPlayerManager.getInstance().getDeviceInfo(), null);
                // Without a URL list, the source plays a one-item list made of mediaUrl; with a
                // list, playlistJson is rebuilt from it starting at index 0.
                if (mediaPlaylist == null) {
                    mediaPlaylist = new ArrayList<>();
                    mediaPlaylist.add(mediaUrl);
                } else {
                    playlistJson = PlaylistJson.build(mediaPlaylist, 0);
                }

                ((PlaylistPlayer)this.mediaSource).setPlaylist(mediaPlaylist);
                ((PlaylistPlayer)this.mediaSource).setLocalPath(this.subtitlePath);

                this.streamListener = MediaPlayerManager.getInstance().getOverlay();

                dismissDialog();

                // On first launch or after a failure, the service is started and bound, and the
                // connection callback later registers listeners and autoplays. Otherwise the bound
                // service is reused in place.
                if (this.restarting || window == null) {
                    // start the background service
                    Intent intent = new Intent(this, MediaPlayListService.class);
                    startService(intent);

                    // bind service
                    bindService(intent, serviceConnection, Context.BIND_NOT_FOREGROUND);

                    // reset flag
                    this.restarting = false;

                    // release wake lock
                    releaseWakeLock();
                } else if (window != null) { // don't do this after first play
                    // Stops what is playing now before the new launch data is applied.
                    if (!MediaPlayerManager.getInstance().isPigeonDevice()) {
                        pausePlayback();
                    }
                    updateUi();
                    resumeIfAutoPlay();
                }

                // The rebind path released the old lock above, so this acquires a fresh one; on
                // the reuse path the existing lock is kept.
                acquireWakeLock();
                showPlayer();

                // load our playlist
                loadPlaylist(this.mediaSource.getPlaylistItems());
                break;
            case 2: // playlist json
                launchBundle = data;
                totalDuration = launchBundle.getLong("total_duration");
                currentTime = launchBundle.getLong("current_time");
                extras = launchBundle.getParcelable("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key");
                // Defaults to "playlist" so that updateUi, resumePlayback and resumeIfAutoPlay,
                // which all need a non-null mediaUrl, treat a JSON playlist as playable.
                mediaUrl = extras.getString("com.teltetix.iezvu.urldivertinfoclass.video_url", "playlist");
                autoPlay = launchBundle.getBoolean("autoplay");
                launchBundle.getLong("content_length");

                try {
                    String json = launchBundle.getString("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key");
                    // Invalid JSON throws here, and the rest of the setup is skipped, including
                    // binding and showing the window.
                    JSONObject jsonObject = new JSONObject(json);
                    MediaCounter.getInstance().reset();
                    this.playlistJson = json;
                    // For example, {"start_index":2} makes the next playUrl call playAt(2).
                    this.startIndex = jsonObject.optInt("start_index", 0);
                    this.mediaSource = new AirPlayMediaPlayer(this.getActivity(), MediaPlayerManager.getInstance().getDeviceInfo(), null);
                    ((AirPlayMediaPlayer) this.mediaSource).loadPlaylist(this.playlistJson);

                    this.streamListener = MediaPlayerManager.getInstance().getOverlay();

                    dismissDialog();

                    if (this.restarting || window == null) {
                        // start the background service
                        Intent intent = new Intent(this, MediaPlayListService.class);
                        startService(intent);

                        // bind service
                        bindService(intent, serviceConnection, Context.BIND_NOT_FOREGROUND);

                        // reset flag
                        this.restarting = false;

                        // release wake lock
                        releaseWakeLock();
                    } else if (window != null) { // don't do this after first play
                        if (!MediaPlayerManager.getInstance().isPigeonDevice()) {
                            pausePlayback();
                        }
                        updateUi();
                        resumeIfAutoPlay();
                    }

                    acquireWakeLock();
                    showPlayer();

                    // load our playlist
                    loadPlaylist(this.mediaSource.getPlaylistItems());
                } catch (JSONException e) {
                    Logger.e(TAG, "playlistDidFound error: " + e.getMessage());
                }

                break;

            case 1: // remote url
                launchBundle = data;
                totalDuration = launchBundle.getLong("total_duration");
                currentTime = launchBundle.getLong("current_time");
                mediaUrl = launchBundle.getString("media_url");
                extras = launchBundle.getParcelable("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key");
                autoPlay = launchBundle.getBoolean("autoplay");
                launchBundle.getLong("content_length");
                this.streamListener = MediaPlayerManager.getInstance().getOverlay();
                // No source is built for a remote URL. The service's own playlist fills the list
                // through registerPlaylistListeners or the connection callback.
                this.mediaSource = null;
                dismissDialog();
                // The existing service is reused only when not restarting, a window exists and the
                // service is ready; any other case starts and binds again.
                if (!this.restarting && window != null && isServiceReady()) {
                    if (window != null) { // don't do this after first play
                        if (!MediaPlayerManager.getInstance().isPigeonDevice()) {
                            pausePlayback();
                        }
                        updateUi();
                        registerPlaylistListeners();
                    }
                } else {
                    // start the background service
                    Intent intent = new Intent(this, MediaPlayListService.class);
                    startService(intent);

                    // bind service
                    bindService(intent, serviceConnection, Context.BIND_NOT_FOREGROUND);

                    // reset flag
                    this.restarting = false;

                    // release wake lock
                    releaseWakeLock();
                }

                acquireWakeLock();
                showPlayer();
                break;
            case 0: // single web video
                launchBundle = data;
                if (launchBundle != null) {
                    totalDuration = launchBundle.getLong("total_duration");
                    currentTime = launchBundle.getLong("current_time");
                    autoPlay = launchBundle.getBoolean("autoplay");
                    mediaUrl = launchBundle.getString("media_url");
                    extras = launchBundle.getParcelable("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key");
                    launchBundle.getLong("content_length");
                    extras.putString("com.teltetix.iezvu.source_type_bundle_item_key",
                            extras.getString("com.teltetix.iezvu.source_type_bundle_item_key"));
                    playlistJson = launchBundle.getString("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key");
                }
                // A single web video is wrapped as one WebSingleMediaItem, built from the title,
                // URL, page URL and thumbnail in extras.
                this.mediaSource = new WebMediaPlayer(this.getActivity(), MediaPlayerManager.getInstance().getDeviceInfo(), null);
                WebSingleMediaItem webMediaItem = new WebSingleMediaItem(
                        extras.getString(KEY_TITLE),
                        mediaUrl,
                        extras.getString("com.teltetix.remote.webUrl"),
                        extras.getString(KEY_THUMBNAIL),
                        ""
                );
                ((WebMediaPlayer) this.mediaSource).setMediaItem(webMediaItem);

                this.streamListener = MediaPlayerManager.getInstance().getOverlay();
                dismissDialog();
                if (this.restarting || window == null) {
                    // start the background service
                    Intent intent = new Intent(this, MediaPlayListService.class);
                    startService(intent);

                    // bind service
                    bindService(intent, serviceConnection, Context.BIND_NOT_FOREGROUND);

                    // reset flag
                    this.restarting = false;

                    // release wake lock
                    releaseWakeLock();

                } else if (window != null) { // don't do this after first play
                    if (!MediaPlayerManager.getInstance().isPigeonDevice()) {
                        pausePlayback();
                    }
                    // Clears the playlist view, since a single web video has no list of its own.
                    loadPlaylist(null); // reset playlist view to just-initialized
                    updateUi();
                    resumeIfAutoPlay();
                }

                acquireWakeLock();
                showPlayer();
                break;
            default:
                Log.d(TAG, "Unexpected data received.");
                break;
        }
    }

    /**
     * Shows window 0 through StandOut, which leads to onShow expanding it.
     */
    private void showPlayer() {
        show(0);
    }

    @Override
    public void onConnectionFailed(Api api, final Exception exception) {
        // unregister display session listener
        MediaPlayerManager.getInstance().getPlayer().removeDisplayListener(this);
        MediaPlayerManager.getInstance().getPlayer().removeConnectionListener(this);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                exception.printStackTrace();
                pausePlayback();
                mediaUrl = null;
                currentTime = 0;
                totalDuration = -1;
                playPauseButton.setEnabled(false);
            }
        });
    }

    @Override
    public void remoteRequestToDisconnect(DisplayApi api) {
        // Pauses the shared player, sets AppSettings enabled and closes the window, which runs the
        // full onClose teardown.
        MediaPlayerManager.getInstance().pausePlayer();
        AppSettings.setEnabled(true);
        closeWindow();
    }

    /**
     * Replays the current media through playCurrent, and only when mediaUrl is set.
     */
    @Override
    public void remoteRequestToStartDisplaying(DisplayApi api, int width, int height) {
        // do play
        resumePlayback();
    }

    /**
     * pausePlayback stops the service only while it reports PLAYING.
     */
    @Override
    public void remoteRequestToStopDisplaying(DisplayApi api) {
        // do pause
        pausePlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches the three notification button actions. Other actions, including the "SHOW"
        // content intent, are left to StandOutWindow.onStartCommand.
        if (intent != null) {
            String action = intent.getAction();
            if ("mediaplayer.action_previous".equals(action)) {
                playPrevious();
            } else if ("mediaplayer.action_playpause".equals(action)) {
                togglePlayPause();
            } else if ("mediaplayer.action_next".equals(action)) {
                playNext();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
