/*
 * Lets the user pick one of seven split-screen grids and keeps the highlighted button in step with
 * the media player. A tap highlights the button and asks the player for authorization with that
 * grid's counts. positionDidChange, and a one-time post from onResume, move the highlight from
 * counts reported by the player or from the video size. Display callbacks are received only
 * between onResume and onPause, and that span's length is reported to a plugin on pause.
 * Disconnect-all tears down the host, player session and screen cast service and finishes; a
 * projector disconnect does the same unless the window has focus.
 */
package com.teltetix.iezvu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.control.MediaPlayerManager;
import app.host.EzCastPlugin;
import app.host.ServiceFactory;
import app.service2.ServiceBitmask;
import app.util2.StreamingStandby;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.NonCancelableDialogFragment;
import com.teltetix.ezdisplay.service.ScreenCastService;
import com.teltetix.iezvu.helper.HostControlGateway;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class SplitScreenActivity extends Activity implements DisplayApi.DisplayListener {

    /**
     * The order is an index table: getSplitButtonId maps a pair of counts to slot a + b - 2. So
     * (1,1) gives slot 0 (1_1), (2,2) gives slot 2 (2_2) and (4,4) gives slot 6 (4_4).
     */
    private static final int[] splitButtonIds = {
            R.id.id_split_btn_1_1,
            R.id.id_split_btn_2_1,
            R.id.id_split_btn_2_2,
            R.id.id_split_btn_4_1,
            R.id.id_split_btn_4_2,
            R.id.id_split_btn_4_3,
            R.id.id_split_btn_4_4,
    };

    private SplitButtonClickListener clickListener = null;
    /**
     * The button currently drawn highlighted; null until the first tap or reported position.
     */
    private SplitButton currentSplit = null;
    private Button disconnectAllButton;
    /**
     * Elapsed-realtime seconds at the latest onResume, the start of the span reported by
     * reportUsageDuration.
     */
    private long startTimeSeconds = 0;

    /**
     * Ties each button id to its highlighted background, the background that clears the highlight,
     * and the two counts sent with the authorization request. The 4-way buttons share one clearing
     * drawable and the 2-way buttons another. DUMMY_BUTTON, all zeros, stands for an unknown id.
     */
    private enum SplitButton {
        SPLIT_BUTTON_4_1(R.id.id_split_btn_4_1, R.drawable.bg_split_btn_4_1, R.drawable.bg_split_btn_4_1_transparent, 4, 1),
        SPLIT_BUTTON_4_2(R.id.id_split_btn_4_2, R.drawable.bg_split_btn_4_2, R.drawable.bg_split_btn_4_1_transparent, 4, 2),
        SPLIT_BUTTON_4_3(R.id.id_split_btn_4_3, R.drawable.bg_split_btn_4_3, R.drawable.bg_split_btn_4_1_transparent, 4, 3),
        SPLIT_BUTTON_4_4(R.id.id_split_btn_4_4, R.drawable.bg_split_btn_4_4, R.drawable.bg_split_btn_4_1_transparent, 4, 4),
        SPLIT_BUTTON_2_1(R.id.id_split_btn_2_1, R.drawable.bg_split_btn_2_1, R.drawable.bg_split_btn_2_1_transparent, 2, 1),
        SPLIT_BUTTON_2_2(R.id.id_split_btn_2_2, R.drawable.bg_split_btn_2_2, R.drawable.bg_split_btn_2_1_transparent, 2, 2),
        SPLIT_BUTTON_1_1(R.id.id_split_btn_1_1, R.drawable.bg_split_btn_1_1, R.drawable.bg_split_btn_1_1_transparent, 1, 1),
        DUMMY_BUTTON(0, 0, 0, 0, 0);

        public final int buttonId;
        public final int backgroundRes;
        public final int transparentRes;
        public final int gridRows;
        public final int gridColumns;

        SplitButton(int buttonId, int backgroundRes, int transparentRes, int gridRows, int gridColumns) {
            this.buttonId = buttonId;
            this.backgroundRes = backgroundRes;
            this.transparentRes = transparentRes;
            this.gridRows = gridRows;
            this.gridColumns = gridColumns;
        }

        /**
         * Unknown ids, including 0, yield DUMMY_BUTTON rather than null.
         */
        public static SplitButton findByButtonId(int buttonId) {
            if (buttonId == R.id.id_split_btn_4_1) {
                return SPLIT_BUTTON_4_1;
            } else if (buttonId == R.id.id_split_btn_4_2) {
                return SPLIT_BUTTON_4_2;
            } else if (buttonId == R.id.id_split_btn_4_3) {
                return SPLIT_BUTTON_4_3;
            } else if (buttonId == R.id.id_split_btn_4_4) {
                return SPLIT_BUTTON_4_4;
            } else if (buttonId == R.id.id_split_btn_2_1) {
                return SPLIT_BUTTON_2_1;
            } else if (buttonId == R.id.id_split_btn_2_2) {
                return SPLIT_BUTTON_2_2;
            } else if (buttonId == R.id.id_split_btn_1_1) {
                return SPLIT_BUTTON_1_1;
            } else {
                return DUMMY_BUTTON;
            }
        }
    }

    /**
     * Filled by setupViews with the seven button views, keyed by their resource ids.
     */
    private HashMap<Integer, View> buttonViews = new HashMap<>();
    private LinearLayout contentLayout = null;

    /**
     * Clears the previous highlight, highlights the tapped view, and requests authorization for
     * its grid. The highlight is set before the answer arrives, and a denial leaves it in place.
     */
    private class SplitButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (currentSplit != null) {
                buttonViews.get(currentSplit.buttonId).setBackgroundResource(currentSplit.transparentRes);
            }
            currentSplit = SplitButton.findByButtonId(v.getId());
            v.setBackgroundResource(currentSplit.backgroundRes);
            requestAuthorization(currentSplit.gridRows, currentSplit.gridColumns);
        }
    }

    private void updateSplitLayout() {
        scheduleSplitLayout();
    }

    /**
     * Set on the first scheduling and never reset in this class. The post below therefore runs
     * once per activity instance, although every onResume reaches here; the standby image is
     * restarted each time.
     */
    private boolean splitLayoutScheduled = false;
    private void scheduleSplitLayout() {
        StreamingStandby.startStandbyImage(this);
        if (!splitLayoutScheduled) {
            splitLayoutScheduled = true;
            // Posting to contentLayout defers the lookup to the UI thread's queue. Video height
            // and width serve as the two counts: height 2 and width 2 give slot 2, the 2_2 button.
            // The previous highlight is not cleared here.
            contentLayout.post(new Runnable() {
                @Override
                public void run() {
                    int videoHeight = MediaPlayerManager.getInstance().getVideoHeight();
                    int videoWidth = MediaPlayerManager.getInstance().getVideoWidth();
                    int id = getSplitButtonId(videoHeight, videoWidth);
                    if (id != -1) {
                        currentSplit = SplitButton.findByButtonId(id);
                        buttonViews.get(currentSplit.buttonId).setBackgroundResource(currentSplit.backgroundRes);
                    }
                }
            });
        }
    }

    /**
     * Wires each split button to the shared listener and records it in buttonViews. Then sets the
     * content direction from the current orientation: side by side in landscape, stacked
     * otherwise.
     */
    private void setupViews() {
        clickListener = new SplitButtonClickListener();
        for (int i = 0; i < splitButtonIds.length; i++) {
            View btn = findViewById(splitButtonIds[i]);
            btn.setOnClickListener(clickListener);
            buttonViews.put(splitButtonIds[i], btn);
        }
        contentLayout = (LinearLayout) findViewById(R.id.content);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            contentLayout.setOrientation(LinearLayout.VERTICAL);
        }
        disconnectAllButton = (Button) findViewById(R.id.id_disconnect_all_button);
        disconnectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when no gateway instance exists. Otherwise the host is told
                // first, then the player session and authorization are dropped, mirroring is
                // stopped and the activity finishes.
                HostControlGateway hostControlGateway = HostControlGateway.getInstance();
                if (hostControlGateway != null) {
                    Toast.makeText(SplitScreenActivity.this, "disconnect all", Toast.LENGTH_SHORT).show();
                    hostControlGateway.sendDisconnectAll();
                    MediaPlayerManager.getInstance().getPlayer().releaseDisplaySession();
                    MediaPlayerManager.getInstance().getPlayer().disconnectAuthorization();
                    stopScreenCastService();
                    finish();
                }
            }
        });
    }

    private void stopScreenCastService() {
        // Below Lollipop no stop request is sent. The intent carries the stopmirror action and is
        // started with MediaPlayerManager's activity as the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Context context = MediaPlayerManager.getInstance().getActivity();
            Intent service = new Intent(context, ScreenCastService.class);
            service.setAction("com.teltetix.ezdisplay.service.stopmirror");
            context.startService(service);
        }
    }

    /**
     * The two counts go to the player's connect; a grant restarts the standby image and a denial
     * is ignored. The listener's own count parameters shadow the outer ones and are unused.
     */
    private void requestAuthorization(int horizontalCount, int verticalCount) {
        MediaPlayerManager.getInstance().getPlayer().connect(new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsGranted(AuthorizationApi api, int horizontalCount, int verticalCount) {
                StreamingStandby.startStandbyImage(SplitScreenActivity.this);
            }

            @Override
            public void authorizationIsDenied(AuthorizationApi api, DeniedReason reason) {
            }
        }, horizontalCount, verticalCount);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape and portrait keep the current direction.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            contentLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_split_screen);
        setupViews();

        // When the player is already playing or paused, a non-cancelable dialog says streaming is
        // occupied, and its button finishes the activity.
        if (MediaPlayerManager.getInstance().getPlayer() != null &&
                (MediaPlayerManager.getInstance().getPlayer().getPlayerState() == MediaPlayerApi.State.PLAYING
                        || MediaPlayerManager.getInstance().getPlayer().getPlayerState() == MediaPlayerApi.State.PAUSED)) {

            NonCancelableDialogFragment dialog =
                    NonCancelableDialogFragment.newInstanceWithTitleRes(R.string.title_media_streaming, this.getString(R.string.message_streaming_occupied_by_other_streaming), android.R.drawable.ic_dialog_alert);
            dialog.setClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            dialog.show(getFragmentManager(), "NonCancelableDialogFragment");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clickListener = null;
    }

    /**
     * Pairs with onResume: stops display callbacks and reports the time since startTimeSeconds.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MediaPlayerManager.getInstance().getPlayer().removeDisplayListener(this);
        reportUsageDuration();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSplitLayout();
        MediaPlayerManager.getInstance().getPlayer().addDisplayListener(this);
        // Taken after listener registration, so the reported span matches the listening period.
        startTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime());
    }

    private void reportUsageDuration() {
        EzCastPlugin plugin = ServiceFactory.create(ServiceBitmask.ServiceType.SERVICE_SPLIT_SCREEN.getActivityClass());
        // Both ends are truncated to whole seconds before subtracting: resuming at 100.9 s and
        // pausing at 160.2 s reports 60.
        Long duration = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime()) - this.startTimeSeconds;
        // The last argument is the device info's class as Class.toString renders it, including the
        // "class " prefix.
        plugin.launchWithId(getApplicationContext(), duration, MediaPlayerManager.getInstance().getDeviceInfo().getClass().toString());
    }

    /**
     * Only the sum of the counts matters: (2,1) and (1,2) both give slot 1, the 2_1 button. Sums
     * below 2 or above 8 return -1.
     */
    private int getSplitButtonId(int horizontalCount, int verticalCount) {
        int index = horizontalCount + verticalCount - 2;
        if (index < 0 || index > 6) {
            return -1;
        }
        return splitButtonIds[index];
    }

    /**
     * Restarts the standby image, then, on the UI queue, moves the highlight to the button for the
     * reported counts. Out-of-range counts such as (5,4), slot 7, leave it unchanged. Unlike the
     * one-time post from onResume, this clears the old highlight first.
     */
    @Override
    public void positionDidChange(DisplayApi api, final int horizontalCount, final int verticalCount) {
        StreamingStandby.startStandbyImage(this);
        contentLayout.post(new Runnable() {
            @Override
            public void run() {
                int id = getSplitButtonId(horizontalCount, verticalCount);
                if (id != -1) {
                    if (currentSplit != null) {
                        buttonViews.get(currentSplit.buttonId).setBackgroundResource(currentSplit.transparentRes);
                    }
                    currentSplit = SplitButton.findByButtonId(id);
                    buttonViews.get(currentSplit.buttonId).setBackgroundResource(currentSplit.backgroundRes);
                }
            }
        });
    }

    @Override
    public void roleDidChange(DisplayApi api, DisplayApi.Role role) {
    }

    @Override
    public void remoteRequestToStartDisplaying(DisplayApi api, int horizontalCount, int verticalCount) {
    }

    @Override
    public void remoteRequestToStopDisplaying(DisplayApi api) {
    }

    /**
     * With window focus, only an informational dialog is shown here. Without focus, the player
     * session and authorization are dropped and the activity finishes.
     */
    @Override
    public void remoteRequestToDisconnect(DisplayApi api) {
        if (hasWindowFocus()) {
            NonCancelableDialogFragment dialog =
                    NonCancelableDialogFragment.newInstanceWithTitleRes(0, this.getString(R.string.message_casting_stopped_by_projector), android.R.drawable.ic_dialog_info);
            dialog.show(getFragmentManager(), "stoppedByProjectorAlert");
        } else {
            MediaPlayerManager.getInstance().getPlayer().releaseDisplaySession();
            MediaPlayerManager.getInstance().getPlayer().disconnectAuthorization();
            finish();
        }
    }
}
