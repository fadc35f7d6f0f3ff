/*
 * Drives the full-page player screen on top of MediaPlayerPanelFragment, with decorateView binding
 * a seek bar, elapsed and remaining time labels, a cover image and a blurred background. Duration
 * and time reports from the player are stored and posted through mainHandler to updateProgress,
 * which redraws the bar and labels. While the user drags the bar, the seeking flag drops incoming
 * times, and on release a new thread asks playListService to seek. The cover is set only to the
 * placeholder album icon with an empty background, and the time formats loaded in onAttach must
 * exist before any label is drawn.
 */
package com.teltetix.iezvu.music;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.ezcastpro.R;
import com.teltetix.media.item.MediaItem;

import app.analytics.Analytics;
import app.util2.AppRestarter;

public class FullPageMediaPlayerFragment extends MediaPlayerPanelFragment
{

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private String shortFormat;
    private String longFormat;
    private ImageView mediaImage;
    private ImageView blurBackground;

    /**
     * -1 marks a value not yet reported by the service or player; updateProgress disables the bar
     * and hides the total while duration is not positive.
     */
    private long duration = -1;
    private long position = -1;

    /**
     * True from touch start to touch end on the bar; time reports arriving meanwhile are skipped.
     */
    boolean seeking = false;

    /**
     * Returns null below API 17. Scales the source to 0.4 of each side before a 7.5 radius blur,
     * so a 500x300 cover becomes a 200x120 blurred bitmap that the caller stretches back with
     * FIT_XY.
     */
    @TargetApi(17)
    public static Bitmap blurBitmap(Context context, Bitmap source) {
        if (Build.VERSION.SDK_INT < 17) {
            return null;
        }

        float blurRatio = 0.4f;
        float blurRadius = 7.5f;

        Bitmap inputBmp = Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * blurRatio), Math.round(source.getHeight() * blurRatio), false);

        Bitmap outputBmp = Bitmap.createBitmap(inputBmp);

        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBmp);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBmp);
        theIntrinsic.setRadius(blurRadius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBmp);
        // Native RenderScript objects are released on every call since a new context is created
        // each time.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();
        return outputBmp;
    }

    private void setBlurBackground(Bitmap bitmap) {
        if (bitmap == null) {
            blurBackground.setImageBitmap(null);
        } else {
            Bitmap result = blurBitmap(getActivity(), bitmap);
            blurBackground.setImageBitmap(result);
            blurBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    private void showDefaultCover(MediaItem item) {
        Activity context = getActivity();
        // Returns early once detached, when getActivity() is null.
        if (context == null) {
            return;
        }
        mediaImage.setImageResource(R.drawable.ic_music_album);
        mediaImage.setScaleType(ImageView.ScaleType.CENTER);
        setBlurBackground(null);
    }

    final void updateProgress(long position) {
        if(seekBar != null) {
            seekBar.setMax((int)duration);
            seekBar.setProgress((int)position);
            if(duration>0) {
                seekBar.setEnabled(true);
            }else{
                seekBar.setEnabled(false);
            }
        }
        if(currentTimeView != null) {
            // Values under 3600 use the short format: with duration 4000 and position 100 the
            // elapsed label uses shortFormat for 100 and the remaining label shows "-" plus
            // longFormat for 3900.
            String currentTimeFormat = position<3600?this.shortFormat:this.longFormat;
            currentTimeView.setText(AppRestarter.formatTime(currentTimeFormat, position));
        }
        if(totalTimeView != null) {
            String totalTimeFormat = duration-position<3600?this.shortFormat:this.longFormat;
            totalTimeView.setText("-" + AppRestarter.formatTime(totalTimeFormat, duration-position));
            if(duration>0) {
                totalTimeView.setVisibility(View.VISIBLE);
            }else{
                totalTimeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    class SeekListener implements SeekBar.OnSeekBarChangeListener {
        class SeekTask implements Runnable {
            @Override
            public void run() {
                playListService.seekTo(SeekListener.this.progress);
                Analytics.sendEvent("music", "seek", "progress: " + SeekListener.this.progress);
            }
        }
        int progress;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are stored; the programmatic setProgress in updateProgress arrives
            // with fromUser false, so it does not feed back here.
            if(fromUser){
                this.progress = progress;
                updateProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
            // Captured at touch start so a tap without movement seeks to the current progress.
            this.progress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seeking = false;
            // seekTo runs off the UI thread; SeekTask reads progress when it runs, so it uses the
            // last value from the drag.
            new Thread(new SeekTask()).start();
        }
    }

    @Override
    protected void onPlayServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onPlayServiceConnected(componentName, iBinder);

        // Guards get(getCurrentIndex()) against an empty playlist.
        if(playListService.getPlayList().size()!=0) {
            showDefaultCover((MediaItem) playListService.getPlayList().get(playListService.getCurrentIndex()));
        }
        // A non-positive service duration leaves duration at its current value.
        if(playListService.getDuration()>0) {
            duration = playListService.getDuration();
        }

    }


    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayerApi, int errorID, String errorMsg) {
        super.mediaPlayerDidFailed(mediaPlayerApi, errorID, errorMsg);

    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayerApi, long duration) {
        // Stored on the calling thread; the redraw is posted through mainHandler and uses the last
        // known position.
        this.duration = duration;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateProgress(position);
            }
        });

    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayerApi, long time) {
        mainHandler.post( new Runnable() {
            @Override
            public void run() {
                // Dropping reports while seeking keeps the thumb under the finger; position keeps
                // its last value until the drag ends.
                if(!seeking) {
                    position = time;
                    updateProgress(position);
                }
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The null checks load each format only once per fragment instance; updateProgress needs
        // both to format the labels.
        if (shortFormat == null) {
            this.shortFormat = getString(R.string.durationformatshort);
        }
        if (longFormat == null) {
            this.longFormat = getString(R.string.durationformatlong);
        }

    }

    @Override
    protected View decorateView(View view) {
        // updateProgress checks each view for null, so it is harmless if called before this runs.
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        totalTimeView = (TextView) view.findViewById(R.id.total_time);
        currentTimeView = (TextView) view.findViewById(R.id.current_time);
        mediaImage = (ImageView) view.findViewById(R.id.media_image);
        blurBackground = (ImageView) view.findViewById(R.id.media_blur_bg);
        seekBar.setOnSeekBarChangeListener(new SeekListener());
        return view;
    }

    @Override
    public void notifyItemChanged(final MediaItem item, int position) {
        super.notifyItemChanged(item, position);
        // Each item change resets the cover to the placeholder regardless of the item.
        showDefaultCover(item);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fullpage_mediaplayer;
    }

    @Override
    protected int getPlayDrawableRes() {
        return R.drawable.ic_media_player_play;
    }

    @Override
    protected int getPauseDrawableRes() {
        return R.drawable.ic_media_player_pause;
    }

    @Override
    protected void onRootViewClicked(View v) {
        //nothing.
    }
}
