/*
 * Guides the user through USB tethering in a full-screen, portrait-locked dialog with two steps: a
 * guide panel whose content depends on whether USB debugging is on, and a connect panel. Button
 * clicks move from the guide to the connect panel, start tethering, or ask the host for mirroring
 * through the Listener interface, which the attached activity supplies when it implements it.
 * Releasing the back key on the connect panel returns to the guide; elsewhere it dismisses the
 * dialog. When debugging is on, a delayed task replaces the guide text with a timeout message
 * after 30 seconds. A static helper stores a tethering-support flag in the default shared
 * preferences.
 */
package com.teltetix.iezvu.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetix.ezcastpro.R;
import app.auth.UsbDebugHelper;
import app.util.UsbTethering;

public class TetheringDialog extends DialogFragment {
    protected View rootView;
    /**
     * Host callback, set in onAttach only when the activity implements Listener; it stays null
     * otherwise, so each use is null-checked.
     */
    protected Listener mirrorDialog;
    private View tetherStepOneLayout;
    private View tetherStepTwoLayout;
    private TextView guideText;
    private View debugEnableLayout;
    private View debugDisableLayout;
    private View debugDisable80Layout;
    private Button connectButton;
    private Button usbMirrorButton;
    private Button usbMirrorButton80;
    /**
     * Posted on guideText by updateDebugLayout; the isAdded and null checks keep a late run from
     * touching the view of a detached fragment.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                if (guideText != null) {
                    guideText.setText(R.string.text_tethering_connection_timeout_msg);
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog_FullScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tethering_dialog, container, false);
        connectButton = rootView.findViewById(R.id.tether_connect);
        debugEnableLayout = rootView.findViewById(R.id.layout_debug_enable);
        debugDisableLayout = rootView.findViewById(R.id.layout_debug_disable);
        debugDisable80Layout = rootView.findViewById(R.id.layout_debug_disable_8_0);
        tetherStepOneLayout = rootView.findViewById(R.id.layout_tether_01);
        tetherStepTwoLayout = rootView.findViewById(R.id.layout_tether_02);
        // guideText also serves as the view used to post and cancel timeoutRunnable.
        guideText = rootView.findViewById(R.id.tv_tethering_guide_02);

        View showTetheringView = rootView.findViewById(R.id.btn_show_tethering_view);

        showTetheringView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTetheringConnect();
            }
        });

        usbMirrorButton = rootView.findViewById(R.id.usb_mirror_connect);
        usbMirrorButton80 = rootView.findViewById(R.id.usb_mirror_connect_8_0);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectClicked();
            }
        });
        usbMirrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mirrorDialog != null)
                    mirrorDialog.onMirrorRequested();
            }
        });

        usbMirrorButton80.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mirrorDialog != null)
                    mirrorDialog.onMirrorRequested();
            }
        });

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The debug panels only matter on the guide step, so they are refreshed only while step
        // one is shown.
        if (tetherStepOneLayout.getVisibility() == View.VISIBLE)
            updateDebugLayout();

        // Back key: the ACTION_DOWN event is consumed, and the step change or dismissal happens on
        // the following non-down event, so one press acts once. From the connect step it returns
        // to the guide; otherwise it dismisses.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        if (tetherStepTwoLayout.getVisibility() == View.VISIBLE) {
                            showTetheringGuide();
                            return true;
                        } else {
                            dismiss();
                            return false;
                        }
                    } else
                        return true;
                }
                return false;
            }
        });
        return rootView;
    }

    private void showTetheringConnect() {
        tetherStepOneLayout.setVisibility(View.GONE);
        tetherStepTwoLayout.setVisibility(View.VISIBLE);
    }

    private void showTetheringGuide() {
        tetherStepOneLayout.setVisibility(View.VISIBLE);
        tetherStepTwoLayout.setVisibility(View.GONE);
    }

    private void updateDebugLayout() {
        // Chooses which debug panel to show; with debugging enabled it also restarts the timeout.
        if (UsbDebugHelper.isUsbDebugEnabled((Context) getActivity())) {

            debugEnableLayout.setVisibility(View.VISIBLE);
            debugDisableLayout.setVisibility(View.GONE);
            debugDisable80Layout.setVisibility(View.GONE);
            // Removing before posting keeps a single pending timeout, so repeated resumes restart
            // the 30-second countdown instead of stacking runs.
            guideText.removeCallbacks(timeoutRunnable);
            guideText.postDelayed(timeoutRunnable, 30000);
        } else {
            debugEnableLayout.setVisibility(View.GONE);
            // Android 8.0 (API 26, O) and later get their own disabled-debugging panel; older
            // versions use the generic one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                debugDisable80Layout.setVisibility(View.VISIBLE);
                debugDisableLayout.setVisibility(View.GONE);
            } else {
                debugDisable80Layout.setVisibility(View.GONE);
                debugDisableLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (tetherStepOneLayout.getVisibility() == View.VISIBLE)
            updateDebugLayout();

        // Reinstalls the back-key handler on each resume, replacing the one set in onCreateView.
        // This version uses dismissAllowingStateLoss, so a dismissal after state is saved does not
        // throw.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        if (tetherStepTwoLayout.getVisibility() == View.VISIBLE) {
                            showTetheringGuide();
                            return true;
                        } else {
                            dismissAllowingStateLoss();
                            return false;
                        }
                    } else
                        return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Returns orientation control to the user, undoing the portrait lock from onCreateView and
        // onResume.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Overridable hook; the default goes straight to startTethering.
     */
    protected void onConnectClicked() {
        startTethering();

    }

    protected void startTethering() {
        // If the UsbTethering helper reports tethering available, it is asked to enable it, the
        // host is told, and the dialog closes with state loss allowed. Otherwise a short toast is
        // shown unless the activity is finishing.
        UsbTethering notifier = new UsbTethering(getActivity());
        if (notifier.isAvailable()) {
            notifier.requestEnable(true);
            if (mirrorDialog != null)
                mirrorDialog.onTetheringStarted();
            dismissAllowingStateLoss();
        } else {
            if (!getActivity().isFinishing())
                Toast.makeText(getActivity(), "Device not support tethering", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only an activity implementing Listener is kept; any other host leaves mirrorDialog null,
        // so the mirror buttons do nothing.
        if (activity instanceof Listener) {
            mirrorDialog = (Listener) activity;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The host hears about the cancellation before the dialog is dismissed.
        if (mirrorDialog != null) {
            mirrorDialog.onDialogCancelled();
        }
        dismiss();
    }

    public interface Listener {
        void onTetheringStarted();

        void onDialogCancelled();

        void onMirrorRequested();
    }

    /**
     * Writes the flag under a fixed key in the default preferences; commit writes synchronously,
     * and its boolean result is ignored.
     */
    public static void setTetheringSupported(Context context, boolean show) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("com.teltetix.iezvu.support_tethering_dialog", show);
        edit.commit();
    }
}
