/*
 * Shows a full-screen dialog whose switches report mirror and Bluetooth-audio choices to a
 * ConfigListener, which is usually the host activity. The arguments fix audioMode and
 * showHintText. In onCreate the dialog registers on EventBus and, in audio mode, listens for
 * Bluetooth state broadcasts; onDestroy undoes both. initViews sets each switch's starting state
 * before it attaches the change listeners, and later MirrorStateEvent, AudioStateEvent and
 * Bluetooth-off broadcasts move the switches. suppressBluetoothToggle is shared between those
 * paths and the audio switch listener, so a programmatic change skips one preference write but
 * still reaches onAudioToggled.
 */
package com.teltetix.iezvu.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.helper.PreferenceHelper;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.screencast.ApiManager;
import com.teltetix.iezvu.config.AppConfig;
import app.event.AudioStateEvent;
import app.event.MirrorStateEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Full-screen dialog with mirror and Bluetooth-audio switches; audioMode picks which section is
 * shown and which mirror switch follows MirrorStateEvent events.
 */
public class ScreencastConfigDialog extends DialogFragment {

    private ConfigListener listener;
    private boolean audioMode;
    private boolean showHintText;
    private View configLayout, btAudioLayout;
    private Switch mirrorSwitch, mirrorSwitch2, audioSwitch;
    private TextView hintView1, hintView2;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set just before a programmatic audioSwitch change; the audio change listener clears it
     * again, so only that one change skips the preference write.
     */
    private boolean suppressBluetoothToggle = false;
    /**
     * Keeps the broadcast receiver from being registered twice, and keeps onDestroy from
     * unregistering a receiver that was never registered.
     */
    private boolean receiverRegistered = false;

    /**
     * The fragment framework needs a no-argument constructor so the system can recreate the
     * dialog; the arguments Bundle then restores the flags.
     */
    public ScreencastConfigDialog() {
    }

    /**
     * The flags go into the arguments so they survive recreation, but the listener is kept only in
     * the field.
     */
    public ScreencastConfigDialog(boolean audioMode, boolean showHintText, ConfigListener listener) {
        super();
        Bundle args = new Bundle();
        args.putBoolean("audioMode", audioMode);
        args.putBoolean("showHintText", showHintText);
        setArguments(args);
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioMode = getArguments().getBoolean("audioMode");
        showHintText = getArguments().getBoolean("showHintText");
        // A dialog the system recreated has lost its listener; the host activity is the one.
        if (listener == null) {
            // The host activity must implement ConfigListener, or this cast throws
            // ClassCastException.
            listener = (ConfigListener) getActivity();
        }
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullScreen);
        EventBus.getDefault().register(this);
        if (audioMode) {
            // getDefaultAdapter returns null on a device without Bluetooth. The dialog then
            // dismisses without registering the receiver, and the receiverRegistered guard lets
            // onDestroy cope with that.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(getActivity(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
                dismiss();
                return;
            }
            registerBluetoothReceiver(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Subclasses may swap the layout through getLayoutId, but it must still contain every id
        // that initViews looks up.
        View rootView = inflater.inflate(getLayoutId(), container, false /* attachToRoot */);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        configLayout = rootView.findViewById(R.id.layout_screencast_config);
        btAudioLayout = rootView.findViewById(R.id.layout_screencast_btaudio);

        mirrorSwitch = (Switch) rootView.findViewById(R.id.sw_mirror_01);
        mirrorSwitch2 = (Switch) rootView.findViewById(R.id.sw_mirror_02);
        audioSwitch = (Switch) rootView.findViewById(R.id.sw_audio_02);
        hintView1 = (TextView) rootView.findViewById(R.id.tv_screencast_hint_01);
        hintView2 = (TextView) rootView.findViewById(R.id.tv_screencast_hint_02);

        if (AppConfig.isGoogleLoginEnabled()) {
            rootView.findViewById(R.id.iv_guide_01).setVisibility(View.GONE);
            rootView.findViewById(R.id.iv_guide_02).setVisibility(View.GONE);
        }

        // set text
        String hint1 = getString(R.string.text_screencast_config_hint_01);
        String hint2 = getString(R.string.text_screencast_config_hint_02);
        hintView1.setText(Html.fromHtml(hint1));
        hintView2.setText(Html.fromHtml(hint2));

        boolean btAudioEnabled = PreferenceHelper.isBtAudioConfigEnabled(getActivity());
        if (audioMode) {
            btAudioLayout.setVisibility(View.VISIBLE);
            // The change listeners are attached only further down, so a starting checked state
            // must be reported to the listener by hand here.
            if (mirrorSwitch2.isChecked()) {
                listener.onMirrorToggled(true);
            }
            audioSwitch.setChecked(btAudioEnabled);
            // The saved audio choice is shown, but it is forced off unless the session type and
            // the session state both equal 1. No listener is attached yet, so the saved preference
            // keeps its value and onAudioToggled is not called.
            if ((MediaPlayerManager.getInstance().getSessionType() != 1 ||
                    MediaPlayerManager.getInstance().getSessionState() != 1) &&
                    audioSwitch.isChecked()) {
                suppressBluetoothToggle = true;
                audioSwitch.setChecked(false);
                suppressBluetoothToggle = false;
            }
            updateAudioSwitch();
        } else {
            configLayout.setVisibility(View.VISIBLE);
            // In mirror mode the listener is asked to start mirroring unless the player session is
            // already H264_STREAMING.
            if (MediaPlayerManager.getInstance().getPlayerSession().getCurrentState() != ApiManager.ManagerState.H264_STREAMING) {
                listener.onMirrorToggled(true);
            }
            if (!showHintText) {
                hintView1.setVisibility(View.GONE);
            }
        }

        // Both mirror switches forward to the same callback; a MirrorStateEvent that changes a
        // switch also reaches it.
        mirrorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onMirrorToggled(isChecked);
            }
        });

        mirrorSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listener.onMirrorToggled(isChecked);
            }
        });

        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A user tap stores the new choice. A programmatic change that was flagged only
                // clears the flag, and the listener is told in both cases.
                if (!suppressBluetoothToggle) {
                    PreferenceHelper.setBtAudioConfigStatus(getActivity(), isChecked);
                } else {
                    suppressBluetoothToggle = false;
                }
                listener.onAudioToggled(isChecked);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // The dialog forces portrait while it is resumed, and onPause hands orientation back to
        // the user setting.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterBluetoothReceiver(getActivity());
    }

    /**
     * No thread mode is given, so EventBus delivers on the posting thread. Only the switch in the
     * visible section follows the event.
     */
    @Subscribe
    public void onEventMainThread(MirrorStateEvent state) {
        if (audioMode) {
            mirrorSwitch2.setChecked(state.isEnabled());
        } else {
            mirrorSwitch.setChecked(state.isEnabled());
        }
    }

    @Subscribe
    public void onEventMainThread(AudioStateEvent flag) {
        if (audioMode) {
            // The flag is set only when the value really changes, because setChecked with the same
            // value fires no callback and the flag would then stay set and swallow a later user
            // write.
            if (audioSwitch.isChecked() != flag.isEnabled()) {
                suppressBluetoothToggle = true;
                audioSwitch.setChecked(flag.isEnabled());
            }
            updateAudioSwitch();
        }
    }

    private void updateAudioSwitch() {
        // The switch is enabled only when the session type and the state both equal 1; for
        // example, type 1 with state 0 disables it.
        if ((MediaPlayerManager.getInstance().getSessionType() != 1 ||
                MediaPlayerManager.getInstance().getSessionState() != 1)) {
            audioSwitch.setEnabled(false);
        } else {
            audioSwitch.setEnabled(true);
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

    private void unregisterBluetoothReceiver(Context context) {
        if (receiverRegistered) {
            context.unregisterReceiver(bluetoothStateReceiver);
            receiverRegistered = false;
        }
    }


    /**
     * Listener for Bluetooth status change
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is used when the extra is missing, and only STATE_OFF has any effect.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (audioMode) {
                            // If the switch is on, setChecked(false) fires the listener, which
                            // consumes the flag, so the saved preference stays on while
                            // onAudioToggled(false) is sent. If the switch is already off, no
                            // callback fires and the flag stays false.
                            suppressBluetoothToggle = audioSwitch.isChecked();
                            audioSwitch.setChecked(false);
                            break;
                        } else {
                            break;
                        }
                }
            }
        }
    };

    protected int getLayoutId() {
        return R.layout.screencast_config_dialog;
    }

    /**
     * Both callbacks fire for user changes and for programmatic changes to the switches.
     */
    public interface ConfigListener {
        void onMirrorToggled(boolean on);
        void onAudioToggled(boolean on);
    }
}
