/*
 * Dialog that edits the name shown for this device. The input starts with the stored host name. OK
 * passes the entered text to the activity if it implements HostNameListener, and cancel does
 * nothing.
 */
package com.teltetix.ezdisplay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.activity.EzCastPreferenceActivity;

import app.layout2.HostNameDialogBinding;

/**
 * Asks for the name this phone shows on the receiver (opened from the main page); OK hands the text to the
 * hosting activity, which implements HostNameListener.
 */
public class HostNameDialogFragment extends DialogFragment {

    public interface HostNameListener {
        void onHostNameEntered(String hostname);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        HostNameDialogBinding binding = HostNameDialogBinding.inflate(requireActivity().getLayoutInflater());
        // The current name is read from preferences each time the dialog is created; the dialog
        // saves nothing itself.
        binding.hostNameInput.setText(EzCastPreferenceActivity.getHostName(requireContext()));
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.kmain_host_name)
                .setView(binding.getRoot())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // If the host activity does not implement the listener, OK just closes the
                    // dialog.
                    if (getActivity() instanceof HostNameListener) {
                        ((HostNameListener) getActivity()).onHostNameEntered(binding.hostNameInput.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
