/*
 * Shows a prompt with a single text field and reports either the typed passcode or a cancel to a
 * listener. The host creates it with newInstance and then calls setCallback to supply the listener
 * and an extras bundle. That bundle is handed back unchanged with the passcode, so the caller can
 * tell which request an answer belongs to. The button handlers read the listener when clicked, so
 * a listener set after the dialog is shown still receives the result.
 */
package com.teltetix.ezdisplay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.teltetix.ezcastpro.R;

public class PasscodeDialogFragment extends DialogFragment {
    /**
     * Neither this nor the listener is stored in the fragment arguments. After the system
     * recreates the fragment, both stay null until setCallback is called again, and until then the
     * button clicks report nothing.
     */
    private Bundle extras;
    private OnPasscodeListener listener;
    private EditText passcodeEditText;

    public static PasscodeDialogFragment newInstance() {
        PasscodeDialogFragment f = new PasscodeDialogFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    public PasscodeDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout's root view is itself the EditText, hence the cast. It is inflated without a
        // parent because the AlertDialog attaches it through setView.
        passcodeEditText = (EditText) inflater.inflate(R.layout.passcode_dialog,null, false);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_passcode_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is passed exactly as entered, including an empty string,
                        // together with the extras given to setCallback.
                        if (listener != null)
                            listener.onPasscodeEntered(passcodeEditText.getText().toString(), extras);
                    }
                }
                )
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (listener != null)
                            listener.onCancel();
                    }
                }
                )
                .setView(passcodeEditText)
                .create();
        // When the field gains focus, the dialog window is told to keep the soft keyboard shown,
        // so the keyboard opens as soon as the field is focused.
        passcodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        return dialog;
    }

    public void setCallback(OnPasscodeListener listener, Bundle extras) {
        this.listener = listener;
        this.extras = extras;
    }

    public interface OnPasscodeListener {
        void onCancel();
        void onPasscodeEntered(String passcode, Bundle extras);
    }

}
