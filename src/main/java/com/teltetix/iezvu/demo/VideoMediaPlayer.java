/*
 * Plays a media URL either inside an attached VideoView or, when none is attached, through a
 * standalone MediaPlayer on the music stream. It reports duration, start, position, stop and
 * failure to the listener taken from the builder. setVideoView has to be called before play to
 * pick the VideoView path, and play has to run before stop in that path, because play creates the
 * main-thread handler that stop posts to. A self-rescheduling runnable reports the position in
 * whole seconds once a second while the state is PLAYING; pause, stop and completion remove it,
 * while resume and renewed rendering re-post it. pause saves the millisecond position in
 * seekPosition, which the VideoView info listener applies when rendering starts again.
 */
package com.teltetix.iezvu.demo;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.VideoView;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import app.util.Logger;

import java.io.InputStream;

public class VideoMediaPlayer extends DemoApi implements MediaPlayerApi {
    private static final String logTag = VideoMediaPlayer.class.getSimpleName();
    private final int lastPosition = -1;
    private final MediaPlayerApi.MediaPlayerStateListener stateListener;
    private Handler handler = null;
    private State state = State.UNKNOWN;
    private VideoView videoView = null;
    private Handler mainHandler;

    private MediaPlayer mediaPlayer = null;
    private Runnable positionUpdater = null;
    private int seekPosition = -1;
    private Context context = null;

    public VideoMediaPlayer(MediaPlayerApiBuilder builder) {
        this.stateListener = builder.getMediaPlayerStateListener();
        // Created with no Looper argument, so it is bound to the thread that constructs this
        // player; position updates and their removal both run through it.
        handler = new Handler();
        // The next run is scheduled only while the state is still PLAYING, so once pause, stop or
        // completion changes the state the chain ends on its own, even if one callback was already
        // queued.
        positionUpdater = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && stateListener != null && State.PLAYING == state) {
                    synchronized (mediaPlayer) {
                        try {
                            // Integer division turns milliseconds into whole seconds, e.g. 2500 ms
                            // is reported as 2; an IllegalStateException is only logged and the
                            // chain still continues.
                            int p = mediaPlayer.getCurrentPosition() / 1000;
                            stateListener.mediaPlayerTimeDidChange(VideoMediaPlayer.this, p);
                        } catch (IllegalStateException e) {
                            Logger.error(logTag, e.toString());
                        }
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    @Override
    public void uploadSubtitle(InputStream inputStream, String subtitleType) throws Exception {

    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public boolean pause() {
        // Only a playing player is paused; in any other state nothing changes and true is still
        // returned.
        if (State.PLAYING == state) {
            synchronized (mediaPlayer) {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                    // Saved in milliseconds so the info listener can pass it straight to seekTo
                    // when video rendering restarts.
                    seekPosition = mediaPlayer.getCurrentPosition();
                }
                handler.removeCallbacks(positionUpdater);
            }
            state = State.PAUSED;
        }
        return true;
    }

    @Override
    public boolean resume() {
        // Without a player there is nothing to start, so false is returned; in the VideoView path
        // the field is only set in onPrepared.
        if (mediaPlayer == null)
            return false;
        synchronized (mediaPlayer) {
            if (mediaPlayer != null)
                mediaPlayer.start();
            // Removing first keeps a single update chain alive; the first report follows after 500
            // ms, then one every second.
            handler.removeCallbacks(positionUpdater);
            handler.postDelayed(positionUpdater, 500);
        }
        state = State.PLAYING;
        return true;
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
    public boolean seek(int positionInSecond) {
        // The position is given in seconds and converted to milliseconds, e.g. 90 becomes 90000;
        // while paused or stopped nothing moves and false is returned.
        if (mediaPlayer != null && state == State.PLAYING) {
            mediaPlayer.seekTo(positionInSecond * 1000);
            return true;
        }
        return false;
    }

    @Override
    public boolean stop() {
        if (state != State.STOPPED) {
            if (mediaPlayer != null) {
                synchronized (mediaPlayer) {
                    if (videoView != null) {
                        // VideoView calls have to run on the main thread, so stopPlayback is
                        // posted there and the VideoView handles its own player; the field is
                        // cleared right away so later calls see no player.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                videoView.stopPlayback();
                            }
                        });
                    } else {
                        // Without a VideoView this object owns the player, so it stops and
                        // releases it itself.
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                    handler.removeCallbacks(positionUpdater);
                    seekPosition = -1;
                    mediaPlayer = null;
                }
            }
            // The state becomes STOPPED even when no player existed, and true is returned in every
            // case.
            state = State.STOPPED;
        }
        return true;
    }

    @Override
    public boolean play(Context context, final String url, String userAgentString, Long mediaContentLength, String title) throws Exception {
        this.context = context;
        // Recreated on every play from the given context's main looper; stop relies on it in the
        // VideoView path.
        mainHandler = new Handler(this.context.getMainLooper());
        // With a VideoView all setup runs later on the main thread and the outcome arrives through
        // the listeners below, so the true returned at the end only means the request was posted.
        if (videoView != null) {
            // Make the surfaceview to be ready.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    videoView.setVisibility(View.VISIBLE);
                    // The white background covers the surface until onPrepared switches it to
                    // transparent so the video shows.
                    videoView.setBackgroundColor(Color.WHITE);

                    if (url != null && !url.isEmpty()) {
                        Uri u = Uri.parse(url);
                        videoView.setVideoURI(u);

                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                videoView.setVisibility(View.VISIBLE);
                                videoView.setBackgroundColor(Color.TRANSPARENT);

                                // The VideoView's own player is stored so pause, resume, seek and
                                // stop can reach it; before this point they see null.
                                VideoMediaPlayer.this.mediaPlayer = mediaPlayer;

                                // Duration is reported in whole seconds before playback starts,
                                // then mediaPlayerDidStart, then handler.post starts the position
                                // chain without delay.
                                stateListener.mediaPlayerDurationIsReady(VideoMediaPlayer.this, VideoMediaPlayer.this.mediaPlayer.getDuration() / 1000);
                                videoView.start();
                                state = State.PLAYING;
                                stateListener.mediaPlayerDidStart(VideoMediaPlayer.this);
                                handler.post(positionUpdater);

                                // The info listener can only be set here, on the player the
                                // VideoView has just prepared.
                                VideoMediaPlayer.this.mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                    @Override
                                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                                        Logger.debug(logTag, "onInfo: what:" + what + ", extra:" + extra);
                                        switch (what) {
                                            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                                // Resume from the position saved on pause once rendering starts again.
                                                if (-1 != seekPosition) {
                                                    synchronized (VideoMediaPlayer.this.mediaPlayer) {
                                                        if (VideoMediaPlayer.this.mediaPlayer != null) {
                                                            videoView.setVisibility(View.VISIBLE);
                                                            VideoMediaPlayer.this.mediaPlayer.seekTo(seekPosition);
                                                            // Resetting to -1 makes the jump happen once per
                                                            // pause; later rendering-start events then pass the
                                                            // check untouched.
                                                            seekPosition = -1;
                                                            VideoMediaPlayer.this.mediaPlayer.start();
                                                            state = State.PLAYING;
                                                            stateListener.mediaPlayerDidStart(VideoMediaPlayer.this);
                                                        }
                                                        handler.removeCallbacks(positionUpdater);
                                                        handler.postDelayed(positionUpdater, 500);
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Returning false marks the info event as not handled.
                                        return false;
                                    }
                                });
                            }
                        });

                        // Reaching the end stops the position updates and reports a stop with
                        // Cause.REMOTE, the same as in the standalone path.
                        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                handler.removeCallbacks(positionUpdater);
                                state = State.STOPPED;
                                stateListener.mediaPlayerDidStop(VideoMediaPlayer.this, Cause.REMOTE);
                            }
                        });
                        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                Logger.debug(logTag, "onError: what:" + what + ", extra:" + extra);
                                // Returning true marks the error as handled, so the VideoView does
                                // not fall back to its own error handling.
                                stateListener.mediaPlayerDidFailed(VideoMediaPlayer.this, mapErrorCode(what, extra));
                                return true;
                            }

                            // Only extra is examined and what is ignored: MEDIA_ERROR_UNSUPPORTED
                            // or MEDIA_ERROR_MALFORMED map to 5, every other value to 1.
                            private int mapErrorCode(int what, int extra) {
                                int outError = 1;
                                switch (extra) {
                                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                        outError = 5;
                                        break;
                                    default:
                                        break;
                                }
                                return outError;
                            }
                        });
                    } else {
                        // A null or empty URL is reported as failure code 7 without touching the
                        // VideoView's source.
                        stateListener.mediaPlayerDidFailed(VideoMediaPlayer.this, 7);
                    }
                }
            });
        } else {
            // Any earlier standalone player is released before a new one replaces it.
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(url);
            // prepare() is synchronous: it blocks the calling thread until the source is ready,
            // and its exceptions propagate out of play.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    stateListener.mediaPlayerDurationIsReady(VideoMediaPlayer.this, VideoMediaPlayer.this.mediaPlayer.getDuration() / 1000);
                    VideoMediaPlayer.this.mediaPlayer.start();
                    state = State.PLAYING;
                    stateListener.mediaPlayerDidStart(VideoMediaPlayer.this);
                    handler.post(positionUpdater);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    handler.removeCallbacks(positionUpdater);
                    state = State.STOPPED;
                    stateListener.mediaPlayerDidStop(VideoMediaPlayer.this, Cause.REMOTE);
                }
            });
        }
        return true;
    }

    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }
}
