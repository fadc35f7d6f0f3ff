/*
 * Remote-control page with a direction pad and a text field. Pad buttons send move, OK and back
 * commands to the display controller, buzz briefly, and swap the pad image while pressed. The text
 * field turns edits into single key events. keyboardShown drives the keyboard toggle, and a device
 * change opens the keyboard. If the arguments ask for it, a host implementing WifiApListener gets
 * onAutoStartWifi once the activity exists.
 */
package com.teltetix.iezvu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.teltetix.ezcastpro.R;

import app.util.Logger;

public class SettingsFragment extends EzCastPageFragment implements View.OnTouchListener, View
        .OnClickListener, TextWatcher, TextView.OnEditorActionListener {
    /**
     * Fetched in onCreateView; when it is null, clicks skip the 40 ms buzz.
     */
    private Vibrator vibrator;
    private EditText editText;

    public interface WifiApListener {
        public void onAutoStartWifi();
    }

    private WifiApListener listener;

    /**
     * Records only this fragment's own requests. If the keyboard is closed some other way this
     * stays true, so the next toggle hides instead of showing.
     */
    private boolean keyboardShown = false;


    /**
     * Needs a live activity and a non-null editText. Unlike showKeyboard it has no guards, so it
     * must run while the view exists.
     */
    private void hideKeyboard() {
        editText.clearFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        keyboardShown = false;
    }


    /**
     * Does nothing, and leaves keyboardShown as it was, when the fragment is detached, when
     * editText is null after onDestroyView, or when focus is refused.
     */
    private void showKeyboard() {
        if (getActivity() == null) {
            return;
        }

        if (editText!=null && editText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            keyboardShown = true;
        }
    }


    private void toggleKeyboard() {
        if (keyboardShown)
            hideKeyboard();
        else
            showKeyboard();
    }


    /**
     * Every device change opens the keyboard, whatever its current state.
     */
    @Override
    public void onDeviceChanged(RemoteDevice device) {
        showKeyboard();
    }

    /**
     * onAttach has already run, so listener is set if the host implements WifiApListener. Missing
     * arguments or a false flag skip the call.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.getBoolean("settings.auto.start.wifiap.bundlekey", false)) {
                if (listener != null) {
                    listener.onAutoStartWifi();
                }
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof WifiApListener) {
            listener = (WifiApListener) activity;
        }
    }

    /**
     * Only the six pad buttons use this listener. Without a controller nothing is sent and the
     * buzz is skipped too.
     */
    @Override
    public void onClick(View v) {
        if (getDisplayController() == null) return;
        int i = v.getId();
        if (i == R.id.button_up) {
            getDisplayController().moveUp();
        } else if (i == R.id.button_down) {
            getDisplayController().moveDown();
        } else if (i == R.id.button_left) {
            getDisplayController().moveLeft();
        } else if (i == R.id.button_right) {
            getDisplayController().moveRight();
        } else if (i == R.id.button_ok) {
            getDisplayController().pressOk();
        } else if (i == R.id.button_back) {
            getDisplayController().pressBack();
        }
        if (vibrator != null)
            vibrator.vibrate(40);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("SettingsFragment", "onCreate");
        super.onCreate(savedInstanceState);
    }

    private View controlPad;
    private View progressView;
    private TextView versionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        View v = inflater.inflate(R.layout.settings, container, false);
        controlPad = v.findViewById(R.id.control);
        // Every pad button except back gets the touch listener for the pressed image as well as
        // the click listener; back only gets the click.
        v.findViewById(R.id.button_up).setOnTouchListener(this);
        v.findViewById(R.id.button_up).setOnClickListener(this);
        v.findViewById(R.id.button_down).setOnTouchListener(this);
        v.findViewById(R.id.button_down).setOnClickListener(this);
        v.findViewById(R.id.button_left).setOnTouchListener(this);
        v.findViewById(R.id.button_left).setOnClickListener(this);
        v.findViewById(R.id.button_right).setOnTouchListener(this);
        v.findViewById(R.id.button_right).setOnClickListener(this);
        v.findViewById(R.id.button_ok).setOnTouchListener(this);
        v.findViewById(R.id.button_ok).setOnClickListener(this);
        v.findViewById(R.id.button_back).setOnClickListener(this);
        v.findViewById(R.id.keyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleKeyboard();
            }
        });
        progressView = v.findViewById(R.id.progress_view);
        AnimationDrawable progressAnimation = (AnimationDrawable) v.findViewById(R
                .id.progressImage).getBackground();

        v.findViewById(R.id.button_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap after detach would find no activity, so it is ignored.
                if (!isAdded()) return;
                hideKeyboard();
                getActivity().onBackPressed();
            }
        });
        editText = (EditText) v.findViewById(R.id.editText);
        // Seeds the field so a backspace always has a character to remove, which fires
        // onTextChanged with before=1 and count=0.
        editText.append("dummy");
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);

        versionView = (TextView) v.findViewById(R.id.app_version);
        // An unknown package name only logs the trace and leaves the layout's own version text.
        try {
            versionView.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Nulling editText lets showKeyboard's null check see that the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        editText.removeTextChangedListener(this);
        editText = null;
    }

    /**
     * Done, or an Enter key event, hides the keyboard. Returning false leaves the action
     * unconsumed, so default handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() ==
                KeyEvent.KEYCODE_ENTER)) {
            Logger.log("SettingsFragment", "Done");
            hideKeyboard();
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Logger.log("SettingsFragment", "onTextChanged: start=" + start + ", before=" + before + "," +
                " count=" + count);
        // One removed character with nothing inserted is treated as backspace, sent as -1.
        // Appending "dummy" refills the field. That append re-enters here with before=0 and
        // count=5, so it matches neither branch and sends nothing. A replacement that ends with one
        // new character sends that character. Insertions of several characters at once, such as a
        // paste, are likewise not sent.
        if (before == 1 && count == 0) {
            Logger.log("SettingsFragment", "Delete");
            editText.append("dummy");
            // Guarded because the controller may be absent; the refill happens either way.
            if (getDisplayController() != null)
                getDisplayController().sendKey(-1);
        } else if (count == 1 || (before == 1 && count == 2)) {
            // start + count - 1 indexes the last new character. Typing "a" after "dummy" gives
            // start=5 and count=1, so index 5, which is the "a".
            Logger.log("SettingsFragment", "char = " + s.charAt(start + count - 1));
            if (getDisplayController() != null)
                getDisplayController().sendKey(s.charAt(start + count - 1));
        }

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Down picks the pad image for the pressed button, and up or cancel restores the normal one.
     * Returning false lets the view go on to fire the click listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int vid = v.getId();
            if (vid == R.id.button_up) {
                controlPad.setBackgroundResource(R.drawable.control_up);
            } else if (vid == R.id.button_down) {
                controlPad.setBackgroundResource(R.drawable.control_down);
            } else if (vid == R.id.button_left) {
                controlPad.setBackgroundResource(R.drawable.control_left);
            } else if (vid == R.id.button_right) {
                controlPad.setBackgroundResource(R.drawable.control_right);
            } else if (vid == R.id.button_ok) {
                controlPad.setBackgroundResource(R.drawable.control_ok);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() ==
                MotionEvent.ACTION_CANCEL) {
            controlPad.setBackgroundResource(R.drawable.control_normal);

        }
        return false;
    }

}
