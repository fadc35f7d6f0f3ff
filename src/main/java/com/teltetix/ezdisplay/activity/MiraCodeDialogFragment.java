package com.teltetix.ezdisplay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.teltetix.ezcastpro.R;

import app.layout2.MiracodeDialogBinding;

/**
 * Asks for the receiver's code (its address, shown on the receiver's screen); OK hands it to the hosting
 * activity, which implements MiraCodeListener and connects by that address.
 */
public class MiraCodeDialogFragment extends DialogFragment {

    public interface MiraCodeListener {
        void onMiraCodeEntered(String miracode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MiracodeDialogBinding binding = MiracodeDialogBinding.inflate(requireActivity().getLayoutInflater());
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.kmain_miracode)
                .setView(binding.getRoot())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (getActivity() instanceof MiraCodeListener) {
                        ((MiraCodeListener) getActivity()).onMiraCodeEntered(binding.miracodeInput.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
