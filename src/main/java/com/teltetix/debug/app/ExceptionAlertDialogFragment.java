/*
 * Builds a modal alert from fragment arguments ("title" or "title_res_id", "icon", "message"). Its
 * OK button runs positiveListener, or restarts the app through AppRestarter when that field is
 * null. Touches outside the dialog and the back key are both blocked, so the dialog stays up until
 * OK is pressed or it is dismissed in code.
 */
package com.teltetix.debug.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import app.util2.AppRestarter;

public class ExceptionAlertDialogFragment extends DialogFragment {
    private DialogInterface.OnClickListener positiveListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String title = bundle.getString("title");
        // A literal "title" string takes precedence. The resource id is resolved only when no
        // string is present and the id is non-zero; getInt returns 0 for a missing key.
        if(title==null && bundle.getInt("title_res_id")!=0) {
            title = getActivity().getString(bundle.getInt("title_res_id"));
        }
        Dialog dialog = (new AlertDialog.Builder(getActivity()))
                .setTitle(title)
                .setIcon(bundle.getInt("icon"))
                .setMessage(bundle.getString("message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, positiveListener == null? new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppRestarter.restart(getActivity());
                    }
                } : positiveListener)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for KEYCODE_BACK consumes the key before the dialog sees it.
                // Every other key returns false and gets normal handling.
                return KeyEvent.KEYCODE_BACK==keyCode;
            }
        });
        return dialog;
    }

}
