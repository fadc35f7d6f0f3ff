package com.teltetix.ezdisplay.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Show modal dialog which forbid users from using return keys.
 */
public class PausedByProjectorAlert extends NonCancelableDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Replaces the default OK action before the parent builds the dialog, so OK only closes
        // it.
        setClickListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only dismisses the dialog.
            }
        });
        return super.onCreateDialog(savedInstanceState);
    }
}
