/*
 * Builds a list dialog whose rows and listener keys come from two parallel lists, so the row index
 * picked maps straight to the key sent back. The listener is a plain field, so it has to be set
 * with setListener before showing; while it is null, choices and cancels are dropped.
 */
package com.teltetix.iezvu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.teltetix.ezcastpro.R;

import java.util.ArrayList;

/**
 * The cloud storage chooser (CloudStorageService): Dropbox, the system file picker ("SAF"), and
 * each cloud storage app of the list that is installed. The listener gets "Dropbox", "SAF" or the
 * app's package name; closing without a choice is onCancel.
 */
public class CloudStorageListDialogFragment extends DialogFragment {
    public interface CloudStorageListener {
        void onSelected(String packageName);

        void onCancel();
    }

    private CloudStorageListener listener;

    public void setListener(CloudStorageListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keys and labels grow in step, so Dropbox is always row 0 and SAF row 1, with installed
        // apps after them in the array's order.
        final ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        keys.add("Dropbox");
        labels.add(getString(R.string.cloud_storage_dropbox));
        keys.add("SAF");
        labels.add(getString(R.string.cloud_storage_saf));
        PackageManager pm = getActivity().getPackageManager();
        for (String pkg : getResources().getStringArray(R.array.cloud_storage_packages)) {
            try {
                // getApplicationInfo throws for an uninstalled package before either list changes,
                // which keeps both lists the same length.
                labels.add(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString());
                keys.add(pkg);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed: not offered
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cloud_storage_title)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // With one installed app, which 2 returns that app's package name.
                            listener.onSelected(keys.get(which));
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Picking a row dismisses without cancelling, so this fires only on back or a tap outside.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }
}
