/*
 * Base activity for casting screens. It ties the activity lifecycle to the shared
 * MediaPlayerManager player and reacts to projector and connection events. onCreate makes sure an
 * EzCastSdk exists and is initialized. onResume registers this activity as ezcast, display and
 * connection listener, and onPause removes all three, so callbacks arrive only while the activity
 * is in the foreground. Disconnect and error reasons are ORed into the inherited mode field and
 * republished as the activity result. Projector requests show dialogs when the window has focus;
 * on disconnect or connection failure without focus, the app is restarted.
 */
package com.teltetix.iezvu.activity;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.ExceptionAlertDialogFragment;
import com.teltetix.ezdisplay.activity.NonCancelableDialogFragment;
import com.teltetix.iezvu.RemoteDevice;

import app.control.MediaPlayerManager;
import app.mirror2.ApiManager;
import app.service2.ProjectorNameFilter;
import app.util2.StreamingStandby;

import app.util2.AppRestarter;

public abstract class BaseEZCastActivity extends DeviceActivity implements DisplayApi.DisplayListener, ConnectionManager, RemoteDevice.RemoteDeviceListener {
    /**
     * Set when the projector asks to stop displaying. It is dismissed when the projector asks to
     * start again, and cleared by its click listener.
     */
    private NonCancelableDialogFragment pausedDialog;

    /**
     * If the player is IDLE, the standby image is started; otherwise the current capture session
     * is stopped. Called on position changes and on start-displaying requests.
     */
    private void handleDisplayState() {
        if (MediaPlayerManager.getInstance().getPlayer().getCurrentState() == ApiManager.State.IDLE) {
            StreamingStandby.startStandbyImage(this);
        } else {
            MediaPlayerManager.getInstance().getPlayer().stopCaptureSession();
        }
    }

    /**
     * Reasons accumulate as bits. For example, with mode 0, a projector disconnect (1) followed by
     * an error (2) leaves mode 3. The result is reset each time with code 3345678 and the combined
     * value under "disconnected reason".
     */
    private void setDisconnectReason(int reason) {
        mode |= reason;
        Intent data = new Intent();
        data.putExtra("disconnected reason", mode);
        setResult(3345678, data);
    }

    @Override
    public void onDisconnected(RemoteDevice device) {
        setDisconnectReason(2);
    }

    /**
     * Adds the exit transition that pairs with the one set in onResume.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
    }

    /**
     * UI work is posted through runOnUiThread so that it runs on the main thread whatever thread
     * calls this. The disconnect reason is recorded immediately on the calling thread.
     */
    @Override
    public void onConnectionFailed(Api api, final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MediaPlayerManager.getInstance().stopStreaming(BaseEZCastActivity.this);
                if (hasWindowFocus()) {
                    String title = getString(R.string.title_exception_dialog) + " - " + e.getClass().getName();
                    DialogFragment exceptionDialog = ExceptionAlertDialogFragment.create(title, e);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(exceptionDialog, "ExceptionAlertDialogFragment");
                    // commitAllowingStateLoss lets the dialog be added even after state has been
                    // saved, where commit would throw IllegalStateException.
                    fragmentTransaction.commitAllowingStateLoss();
                } else {
                    AppRestarter.restart(BaseEZCastActivity.this);
                }

            }
        });
        setDisconnectReason(2);
    }

    /**
     * Passes this activity to MediaPlayerManager.onActivityPaused, while onDestroy passes null.
     * The shared SDK is reused if one exists; otherwise one is built from the key and secret
     * string resources. init runs only if the SDK is not initialized yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaPlayerManager.getInstance().onActivityPaused(this);
        EzCastSdk sdk = EzCastSdk.getSharedSdk();
        if (sdk == null) {
            sdk = new EzCastSdk(BaseEZCastActivity.this.getApplicationContext(), getResources().getString(R.string.amsdk_key),
                    getResources().getString(R.string.amsdk_secret));
        }
        if (!sdk.isInitialized()) {
            sdk.init(null, new ProjectorNameFilter());
        }
        Intent intent = getIntent();

        initDeviceState();

        // The port extra defaults to 2425 when absent.
        int ezDisplayPortNumber = intent.getIntExtra("com.teltetix.remote.TabActivity.ez_display_port_number", 2425);
        String presetUrl = intent.getStringExtra("com.teltetix.remote.TabActivity.default_url");
    }

    protected void onDestroy() {
        super.onDestroy();
        MediaPlayerManager.getInstance().onActivityPaused(null);
    }

    /**
     * The home button restarts the app through AppRestarter instead of using normal up navigation.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                AppRestarter.restart(this);
                return true;
        }
    }

    /**
     * Removes the three listeners added in onResume, so events stop reaching a backgrounded
     * activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MediaPlayerManager.getInstance().getPlayer().removeEzcastListener(this);
        MediaPlayerManager.getInstance().getPlayer().removeDisplayListener(this);
        MediaPlayerManager.getInstance().getPlayer().removeConnectionListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_down);
        MediaPlayerManager.getInstance().getPlayer().addEzcastListener(this);
        MediaPlayerManager.getInstance().getPlayer().addDisplayListener(this);
        MediaPlayerManager.getInstance().getPlayer().addConnectionListener(this);
    }

    @Override
    public void roleDidChange(DisplayApi display, DisplayApi.Role role) {
    }

    @Override
    public void positionDidChange(DisplayApi display, int x, int y) {
        handleDisplayState();
    }


    /**
     * Streaming is stopped and the display session released at once, and reason 1 is recorded.
     * After 700 ms on the main looper, a dialog is shown if the window has focus; otherwise the
     * app restarts, and any exception from the restart is swallowed.
     */
    @Override
    public void remoteRequestToDisconnect(DisplayApi display) {
        MediaPlayerManager.getInstance().stopStreaming(this);
        MediaPlayerManager.getInstance().getPlayer().releaseDisplaySession();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (BaseEZCastActivity.this.hasWindowFocus()) {
                    NonCancelableDialogFragment.newInstance(0, BaseEZCastActivity.this.getString(R.string.message_casting_stopped_by_projector), 17301543).show(BaseEZCastActivity.this.getFragmentManager(), "stoppedByProjectorAlert");
                    return;
                }
                try {
                    AppRestarter.restart(BaseEZCastActivity.this);
                } catch (Exception e) {
                }
            }
        }, 700);
        setDisconnectReason(1);
    }

    @Override
    public void remoteRequestToStartDisplaying(DisplayApi display, int x, int y) {
        handleDisplayState();
        if (this.pausedDialog != null) {
            this.pausedDialog.dismiss();
        }
    }

    /**
     * Shows the paused dialog only while the window has focus and keeps it so that
     * remoteRequestToStartDisplaying can dismiss it.
     */
    @Override
    public void remoteRequestToStopDisplaying(DisplayApi display) {
        if (BaseEZCastActivity.this.hasWindowFocus()) {
            BaseEZCastActivity.this.pausedDialog = NonCancelableDialogFragment.newInstance(0, BaseEZCastActivity.this.getString(R.string.message_paused_by_projector), 17301543);
            pausedDialog.setClickListener(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    BaseEZCastActivity.this.pausedDialog = null;
                }
            });
            pausedDialog.show(BaseEZCastActivity.this.getFragmentManager(), "pausedByProjectorAlert");
            return;
        }
    }

    @Override
    public void onConnected(RemoteDevice device) {

    }

    @Override
    public void onFunctionChanged(RemoteDevice device, RemoteDevice.DeviceFunction function) {

    }

    @Override
    public void onFunctionStatusChanged(RemoteDevice device, RemoteDevice.DeviceFunction function, RemoteDevice.DeviceStatus status) {

    }

    /**
     * Errors are recorded with the same reason bit, 2, as disconnection and connection failure.
     */
    @Override
    public void onError(RemoteDevice device, Exception e) {
        setDisconnectReason(2);
    }
}
