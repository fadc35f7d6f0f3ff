/*
 * Shows a dialog with one text field where the user types a code, and reports the result to a
 * MiracodeListener. OK passes the typed text to the listener and Cancel reports the cancellation
 * without it. Both do nothing when no listener is attached. When the field gains focus, the dialog
 * window is told to keep the soft keyboard shown.
 */
package com.teltetix.ezdisplay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.teltetix.ezcastpro.R;

public class MiracodeDialogFragment extends DialogFragment {
    public interface MiracodeListener {
        void onCancel();
        void onSubmit(String code);
    }

    /**
     * Receiver of submit and cancel events; both button handlers check it for null, so the dialog
     * still works without one.
     */
    private MiracodeListener listener;

    private EditText codeInput;

    public MiracodeDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null root because the AlertDialog supplies the parent through setView.
        // The OK handler reads this field, so it is assigned before the dialog exists.
        codeInput = (EditText) getActivity().getLayoutInflater().inflate(R.layout.miracode_dialog, null, false);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_miracode_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (listener != null)
                            listener.onSubmit(codeInput.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (listener != null)
                            listener.onCancel();
                    }
                })
                .setView(codeInput)
                .create();

        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Acts only on gaining focus; losing focus leaves the current keyboard mode as it
                // is.
                if (b) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        return dialog;
    }
}
