/*
 * Builds an alert dialog with a single OK button that is the only way to close it, because cancel,
 * touches outside the dialog and the back key are all blocked. The factory methods store the
 * title, message and icon in the argument bundle, and onCreateDialog reads them back when the
 * dialog is built. If no listener is set before the dialog is created, OK restarts the app and
 * stops the shared media player.
 */
package com.teltetix.ezdisplay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.teltetix.iezvu.activity.IEzVuActivity3;

import app.control.MediaPlayerManager;

import app.util2.AppRestarter;

public class NonCancelableDialogFragment extends DialogFragment {
    /**
     * Optional handler for the OK button. If it is still null when the dialog is built, the
     * default restart-and-stop handler is used instead.
     */
    private DialogInterface.OnClickListener clickListener;

    /**
     * Stores the title as a string resource id under "title_res_id". onCreateDialog resolves it
     * only when no "title" string is present and the id is non-zero.
     */
    public static NonCancelableDialogFragment newInstanceWithTitleRes(int titleResID, String message, int iconID) {
        NonCancelableDialogFragment f = new NonCancelableDialogFragment();

        Bundle args = new Bundle();
        args.putInt("title_res_id", titleResID);
        args.putString("message", message);
        args.putInt("icon", iconID);
        f.setArguments(args);

        return f;
    }

    /** The form most callers use: a title resource (0 for none). */
    public static NonCancelableDialogFragment newInstance(int titleResID, String message, int iconID) {
        return newInstanceWithTitleRes(titleResID, message, iconID);
    }

    /**
     * Stores a literal title. A null title, as the photo viewer passes, gives a dialog with no
     * title.
     */
    public static NonCancelableDialogFragment newInstance(String title, String message, int iconID) {
        NonCancelableDialogFragment f = new NonCancelableDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("icon", iconID);
        f.setArguments(args);

        return f;
    }

    /**
     * Must be called before onCreateDialog runs, because the listener is read only while the
     * dialog is being built and later changes have no effect.
     */
    public void setClickListener(DialogInterface.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        // A "title" string takes precedence over a resource id. With neither present, tlt stays
        // null and the dialog shows no title.
        String tlt = args.getString("title");
        if (null == tlt && args.getInt("title_res_id") != 0) {
            tlt = getActivity().getString(args.getInt("title_res_id"));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(tlt)
                .setIcon(args.getInt("icon"))
                .setMessage(args.getString("message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        clickListener == null ? new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Which restart runs depends on the type of the hosting activity.
                                // The player is stopped only after the restart call returns.
                                if (getActivity() instanceof IEzVuActivity3) {
                                    AppRestarter.restartIEzVu(getActivity());
                                } else {
                                    AppRestarter.restart(getActivity());
                                }
                                MediaPlayerManager.getInstance().getPlayer().stop();
                            }
                        } : clickListener);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Swallow the back key so the dialog cannot be dismissed with it.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    // Returning true consumes the back key, so it never reaches the dialog's own
                    // handling. Every other key passes through unchanged.
                    return true;
                } else {
                    return false;
                }
            }
        });
        return dialog;
    }
}
