/*
 * Shows a full-screen dialog with one of two switch panels, picked by btAudioMode: a
 * Bluetooth-audio panel with mirror and audio switches, or a config panel with mirror and mic
 * switches plus hint views. User toggles go to the ScreenCastConfigCallback. MirrorStateEvent and
 * AudioStateEvent from EventBus push state back into the switches. suppressAudioToggle marks audio
 * changes that are not the user's, so they skip AppStorage. onCreate registers with EventBus and,
 * in Bluetooth mode, a receiver for adapter state; onDestroy removes both and restores the
 * orientation saved by the first onResume, which forces portrait.
 */
package com.teltetix.iezvu.activity;

import app.auth.AppStorage;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.mirror2.ApiManager;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.service.ScreenCastService;

import app.control.MediaPlayerManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.event.MirrorStateEvent;
import app.event.AudioStateEvent;
import com.teltetix.iezvu.config.FeatureFlags;

public class ScreenCastConfigFragment extends DialogFragment {

    private Switch mirrorSwitch1;
    private Switch micSwitch;
    private Switch mirrorSwitch2;
    private Switch audioSwitch;
    /**
     * Requested orientation of the host activity from before this dialog forced portrait; it is
     * restored in onDestroy.
     */
    private int savedOrientation;
    private View configLayout;
    private View btAudioLayout;
    private TextView hintText;
    private View ezMirrorLayout;
    private View ezMirrorLayout2;

    private ScreenCastConfigCallback callback;
    private BluetoothAdapter bluetoothAdapter;
    private ScreenCastService screenCastService;
    /**
     * One-shot marker for the audio switch listener: when true, the next change it handles is not
     * written to AppStorage and the flag is cleared, but onAudioToggled is still called. Set it
     * only right before a setChecked that really changes the state; otherwise it stays armed and
     * swallows the user's next toggle.
     */
    private boolean suppressAudioToggle = false;
    /**
     * Keeps register and unregister to at most one each, since unregistering a receiver that is
     * not registered throws.
     */
    private boolean receiverRegistered = false;
    /**
     * Set by the first onResume so that later resumes, which would read back PORTRAIT, do not
     * overwrite savedOrientation.
     */
    private boolean orientationSaved = false;
    /**
     * Reacts only to the adapter reaching STATE_OFF; a missing EXTRA_STATE defaults to ERROR and
     * is ignored.
     */
    private final BroadcastReceiver bluetoothStateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                            && intent.getIntExtra(
                                            BluetoothAdapter.EXTRA_STATE,
                                            BluetoothAdapter.ERROR)
                                    == BluetoothAdapter.STATE_OFF) {
                        // A checked audio switch is turned off as a non-user change, so the
                        // callback hears onAudioToggled(false) but the stored audio preference
                        // keeps its value.
                        if (btAudioMode && audioSwitch.isChecked()) {
                            suppressAudioToggle = true;
                            audioSwitch.setChecked(false);
                        }
                    }
                }
            };
    private TextView showEzMirrorHintText;
    private TextView micHintText;
    /**
     * Fixed at construction. True shows btAudioLayout and uses mirrorSwitch2 and audioSwitch;
     * false shows configLayout and uses mirrorSwitch1 and micSwitch.
     */
    private final boolean btAudioMode;
    /**
     * When false, bindViews hides the hint texts and both ezmirror layouts; with the feature flag
     * on, it also hides both guide images.
     */
    private final boolean showHints;
    private ImageView guideImage;

    /**
     * Receives switch changes, including those caused by setChecked calls from events or the
     * Bluetooth receiver once listeners are attached, and onStopConfirmed after the user confirms
     * the stop dialog.
     */
    public interface ScreenCastConfigCallback {
        void onMirrorToggled(boolean enabled);

        void onAudioToggled(boolean enabled);

        void onStopConfirmed();

        void onMicToggled(boolean enabled);
    }

    /**
     * screenCastService may be null; bindViews checks it before asking whether audio is recording.
     */
    public ScreenCastConfigFragment(boolean btAudioMode, boolean showHints, ScreenCastConfigCallback callback, ScreenCastService screenCastService) {
        this.btAudioMode = btAudioMode;
        this.showHints = showHints;
        this.callback = callback;
        this.screenCastService = screenCastService;
    }

    /**
     * Confirm closes the alert, calls onStopConfirmed, then dismisses this fragment; cancel closes
     * only the alert.
     */
    private void showStopConfirmDialog() {
        new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog)
                .setTitle(" ")
                .setMessage(R.string.text_ezmirror_msg)
                .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onStopConfirmed();
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void unregisterBluetoothReceiver(final Context context) {
        if (receiverRegistered) {
            context.unregisterReceiver(bluetoothStateReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * The audio switch is usable only while the media player reports a 1x1 video size; any other
     * size, for example 1280x720, disables it.
     */
    private void updateAudioSwitchEnabled() {
        if (MediaPlayerManager.getInstance().getVideoWidth() == 1 &&
                MediaPlayerManager.getInstance().getVideoHeight() == 1) {
            audioSwitch.setEnabled(true);
        } else {
            audioSwitch.setEnabled(false);
        }
    }

    private void registerBluetoothReceiver(Context context) {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(bluetoothStateReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Looks up the views, sets initial visibility and switch states for the chosen mode, then
     * attaches listeners. States are set before any listener exists, so those setChecked calls
     * fire no callbacks; the only initial callbacks are the explicit onMirrorToggled(true) calls.
     */
    private void bindViews(View view) {
        configLayout = view.findViewById(R.id.layout_screencast_config);
        btAudioLayout = view.findViewById(R.id.layout_screencast_btaudio);
        mirrorSwitch1 = (Switch) view.findViewById(R.id.sw_mirror_01);
        micSwitch = (Switch) view.findViewById(R.id.sw_mic);
        mirrorSwitch2 = (Switch) view.findViewById(R.id.sw_mirror_02);
        audioSwitch = (Switch) view.findViewById(R.id.sw_audio_02);
        hintText = (TextView) view.findViewById(R.id.tv_screencast_hint_01);
        showEzMirrorHintText = (TextView) view.findViewById(R.id.tv_screencast_hint_02);
        micHintText = (TextView) view.findViewById(R.id.tv_mic);
        guideImage = (ImageView) view.findViewById(R.id.iv_guide_01);;

        // With the feature flag on and hints off, both guide images are hidden regardless of mode.
        if (FeatureFlags.isFeatureEnabled() && !showHints) {
            view.findViewById(R.id.iv_guide_01).setVisibility(View.GONE);
            view.findViewById(R.id.iv_guide_02).setVisibility(View.GONE);
        }

        ezMirrorLayout = view.findViewById(R.id.layout_ezmirror);
        ezMirrorLayout2 = view.findViewById(R.id.layout_ezmirror_02);
        boolean audioMode = AppStorage.isAudioEnabled(getActivity());
        if (btAudioMode) {
            btAudioLayout.setVisibility(View.VISIBLE);
            // Nothing has changed mirrorSwitch2 yet, so this reads its state as inflated from the
            // layout.
            if (mirrorSwitch2.isChecked()) {
                callback.onMirrorToggled(true);
            }
            audioSwitch.setChecked(audioMode);
            // Any size other than 1x1 forces the audio switch off; width 1 with height 2, for
            // example, unchecks a stored true.
            if (MediaPlayerManager.getInstance().getVideoWidth() != 1 ||
                    MediaPlayerManager.getInstance().getVideoHeight() != 1) {
                if (audioSwitch.isChecked()) {
                    // turn the switch off without storing it as the user's choice
                    suppressAudioToggle = true;
                    audioSwitch.setChecked(false);
                    // The listener is not attached yet, so it will not consume the flag; clearing
                    // it by hand keeps the user's next audio toggle stored.
                    suppressAudioToggle = false;
                }
            }
            updateAudioSwitchEnabled();
        } else {
            configLayout.setVisibility(View.VISIBLE);
            // Outside Bluetooth mode, mirroring is requested at once unless the player is already
            // H264_STREAMING.
            if (MediaPlayerManager.getInstance().getPlayer().getCurrentState()
                    != ApiManager.State.H264_STREAMING) {
                callback.onMirrorToggled(true);
            }
            // With AAC-ELD support, the mic switch and its label are shown and the headphone
            // message, hint text and ezMirrorLayout are hidden; without it, the reverse.
            if (MediaPlayerManager.getInstance().supportsAacEld()) {
                // The mic switch starts checked and enabled only when the service exists and is
                // already recording audio; otherwise it keeps its inflated state.
                if (screenCastService != null
                        && screenCastService.isAudioRecording()) {
                    micSwitch.setEnabled(true);
                    micSwitch.setChecked(true);
                }
                view.findViewById(R.id.tv_msg_01)
                        .setVisibility(View.INVISIBLE);
                guideImage.setImageResource(R.drawable.screencast_hint_without_headphone);
                micHintText.setVisibility(View.VISIBLE);
                micSwitch.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.GONE);
                ezMirrorLayout.setVisibility(View.GONE);
            } else {
                // hide mic switch
                view.findViewById(R.id.tv_msg_01)
                        .setVisibility(View.VISIBLE);
                guideImage.setImageResource(R.drawable.screencast_hint_with_headphone);
                micHintText.setVisibility(View.GONE);
                micSwitch.setVisibility(View.GONE);
                hintText.setVisibility(View.VISIBLE);
                ezMirrorLayout.setVisibility(View.VISIBLE);
            }
        }

        // Runs after the mode branch, so the hiding here overrides any VISIBLE set above.
        if (!showHints) {
            hintText.setVisibility(View.GONE);
            showEzMirrorHintText.setVisibility(View.GONE);
            ezMirrorLayout.setVisibility(View.GONE);
            ezMirrorLayout2.setVisibility(View.GONE);
        }

        mirrorSwitch1.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked) {
                        callback.onMirrorToggled(isChecked);
                    }
                });

        micSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked) {
                            callback.onMicToggled(isChecked);
                    }
                });

        mirrorSwitch2.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked) {
                        callback.onMirrorToggled(isChecked);
                    }
                });

        audioSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked) {
                        // A pending non-user change is consumed here; either way the callback gets
                        // the new state.
                        if (!suppressAudioToggle) {
                            AppStorage.setAudioEnabled(
                                    getActivity(), isChecked);
                        } else {
                            suppressAudioToggle = false;
                        }
                        callback.onAudioToggled(isChecked);
                    }
                });

        ezMirrorLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStopConfirmDialog();
                    }
                });

        ezMirrorLayout2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStopConfirmDialog();
                    }
                });
    }

    /**
     * EventBus registration happens here, before the views exist, and is undone in onDestroy. In
     * Bluetooth mode, a device without an adapter gets a toast and the dialog is dismissed without
     * registering the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(
                DialogFragment.STYLE_NORMAL,
                R.style.AppTheme_Dialog_FullScreen);
        EventBus.getDefault().register(this);
        if (btAudioMode) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(
                                getActivity(),
                                "Bluetooth is not available",
                                Toast.LENGTH_SHORT)
                        .show();
                dismiss();
            } else {
                registerBluetoothReceiver(getActivity());
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        bindViews(view);
        return view;
    }

    /**
     * Protected so a subclass can inflate another layout; bindViews still expects the same view
     * ids in it.
     */
    protected int getLayoutId() {
        return R.layout.screencast_config_dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the orientation captured in the first onResume.
        getActivity().setRequestedOrientation(savedOrientation);
        // Both unregistrations mirror onCreate. The receiver one does nothing when registration
        // never happened, as in non-Bluetooth mode or with no adapter.
        EventBus.getDefault().unregister(this);
        unregisterBluetoothReceiver(getActivity());
    }

    /**
     * Copies the mirror state into the active panel's mirror switch; a real change fires its
     * listener and so calls onMirrorToggled with the same value. Outside Bluetooth mode, the mic
     * switch is enabled only while mirroring is on and RECORD_AUDIO is granted. Mirroring off also
     * unchecks the mic switch, which calls onMicToggled(false) if it was on.
     */
    @Subscribe
    public void onEventMainThread(MirrorStateEvent event) {
        if (btAudioMode) {
            mirrorSwitch2.setChecked(event.isEnabled());
        } else {
            mirrorSwitch1.setChecked(event.isEnabled());
            boolean hasRecordAudioPermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            micSwitch.setEnabled(event.isEnabled() && hasRecordAudioPermission);
            if (!event.isEnabled()) {
                micSwitch.setChecked(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Forces portrait on every resume, but only the first resume records the prior orientation for
     * onDestroy to restore.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!orientationSaved) {
            savedOrientation = getActivity().getRequestedOrientation();
            orientationSaved = true;
        }
        getActivity()
                .setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Only the Bluetooth panel tracks audio state. The flag is set only when the switch will
     * actually change, because setChecked with the same value calls no listener and would leave
     * the flag armed; the change then reaches onAudioToggled but not AppStorage. Enablement is
     * refreshed against the current video size either way.
     */
    @Subscribe
    public void onEventMainThread(AudioStateEvent event) {
        if (btAudioMode) {
            if (audioSwitch.isChecked() != event.isEnabled()) {
                suppressAudioToggle = true;
                audioSwitch.setChecked(event.isEnabled());
            }
            updateAudioSwitchEnabled();
        }
    }
}
