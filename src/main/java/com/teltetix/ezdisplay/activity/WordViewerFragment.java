/*
 * Shows the Word document named by the "file_path" argument in a DocumentView whose controller
 * loads it and reports back through LoadListener. On creation it checks whether the file is
 * encrypted and asks for a password first if so, otherwise loading with no password. Load progress
 * drives the activity's progress bar. Errors and wrong passwords show a dialog whose OK button
 * pops this fragment off the back stack. Load callbacks are moved onto the UI thread before
 * touching views.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.teltetix.ezcastpro.R;
import app.util.Logger;
import com.lanrobex.sdk.word.demo.api.DocumentView;
import com.lanrobex.sdk.word.demo.api.WordViewController;
import com.lanrobex.sdk.word.demo.api.event.LoadListener;

import java.io.File;
import java.io.IOException;

public class WordViewerFragment extends SketchableBaseFragment implements LoadListener {

    private DocumentView documentView;
    private WordViewController wordViewController;
    private File file;

    @Override
    protected int getLayoutId() {
        return R.layout.word_viewer;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        final View baseView =  super.onCreateView(inflater, container, savedInstanceState);

        // The layout must hold a DocumentView with this id, or the cast throws.
        documentView = (DocumentView) baseView.findViewById(R.id.test_view);



        wordViewController = (WordViewController) documentView.getController();

        // The argument is required; a null path makes the File constructor throw
        // NullPointerException.
        final String file_path = getArguments().getString("file_path");
        file = new File(file_path);
        try {
            // An IOException while checking encryption is treated like an unreadable file and
            // closes the viewer via the error dialog.
            if (wordViewController.checkEncrypted(file)) {
                showPasswordDialog();
            } else {
                loadFile(null);

            }
        } catch (IOException e) {

            showErrorDialog(getActivity().getString(R.string.message_cannot_open_file));
        }
        return baseView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the bar in determinate mode so onProgressChanged values appear as progress.
        getActivity().setProgressBarIndeterminate(false);
        getActivity().setProgressBarVisibility(true);
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onDestroy() {
        getActivity().setProgressBarIndeterminate(false);
        getActivity().setProgressBarVisibility(false);
        // Releases the document view before the activity's progress is reset to 0.
        documentView.destroy();
        System.gc();
        System.runFinalization();
        System.gc();
        getActivity().setProgress(0);
        super.onDestroy();
    }

    @Override
    public void onProgressChanged(final int newProgress) {
        final Activity activity = getActivity();
        if (activity != null) {
            // setProgress is run on the UI thread whichever thread reports progress; with no
            // activity the update is dropped but still logged.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.setProgress(newProgress);
                }
            });
        }
        Logger.d("WordViewerFragment", "notifyProgress:" + newProgress);
    }

    private void showErrorDialog(final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                // OK closes the viewer as well as the dialog, for every error shown here.
                WordViewerFragment.this.getFragmentManager().popBackStack();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onWrongPassword() {
        // A wrong password closes the viewer rather than asking again.
        postErrorDialog(R.string.message_incorrect_password);
    }

    /**
     * The activity is checked before posting and again inside the runnable, since the fragment may
     * detach before it runs.
     */
    private void postErrorDialog(final int messageId) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    showErrorDialog(activity.getString(messageId));
                }
            }
        });
    }

    @Override
    public void onError(final String description, final Throwable throwable) {
        postErrorDialog(R.string.message_cannot_open_file);
    }

    void loadFile(final String password) {
        wordViewController.loadFile(password, this);
    }

    void showPasswordDialog() {
        final EditText passwordInput = new EditText(getActivity());
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        new AlertDialog.Builder(getActivity()).setTitle(R.string.title_please_input_the_password)
                .setView(passwordInput)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Retries the load with the typed text; a wrong entry comes back through
                        // onWrongPassword.
                        loadFile(passwordInput.getText().toString());
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    // Cancel only dismisses the dialog, leaving the viewer open with nothing
                    // loaded.
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                    }
                }).show();
    }

}
