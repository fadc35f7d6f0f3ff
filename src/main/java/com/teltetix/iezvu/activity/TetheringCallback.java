/*
 * Decides what happens once a device lookup reports whether the wired link is ready. When ready,
 * it shows progress and starts a wired-device search handled by TetherDeviceCallback. When not
 * ready, it either asks the system to enable USB tethering or shows the tethering dialog. The
 * activity's reconnectPending flag is read and cleared here, so a pending reconnect skips one
 * tethering request and shows the dialog instead.
 */
package com.teltetix.iezvu.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.teltetix.iezvu.helper.DeviceInfoLookup;

import app.util.UsbTethering;

import com.teltetix.iezvu.dialog.TetheringDialog;

class TetheringCallback implements DeviceInfoLookup.CheckCallback {
    final IEzVuActivity activity;
    final DeviceInfoLookup lookup;

    TetheringCallback(IEzVuActivity activity, DeviceInfoLookup lookup) {
        this.activity = activity;
        this.lookup = lookup;
    }

    private boolean isTetheringEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getBoolean("com.teltetix.iezvu.support_tethering_dialog", false);
    }

    /**
     * Called by TetherDeviceCallback on timeout. The isFinishing check avoids adding a fragment to
     * an activity being torn down, and commitAllowingStateLoss lets the commit go through even
     * after the activity state was saved.
     */
    final void showFragment() {
        if (!activity.isFinishing()) {
            activity.hideProgress();
            TetheringDialog fragment = new TetheringDialog();
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(fragment, TetheringDialog.class.toString());
            transaction.commitAllowingStateLoss();
        }
    }

    private void handleTethering() {
        // Tethering is requested only when the preference is on (default off) and no reconnect is
        // pending. Otherwise the flag is cleared and the dialog is shown.
        if (isTetheringEnabled() && !activity.reconnectPending) {
            // Start tethering
            UsbTethering tethering = new UsbTethering(activity);
            if (tethering.isAvailable()) {
                tethering.requestEnable(true);
            } else {
                Toast.makeText(activity, "Device not support tethering", Toast.LENGTH_SHORT).show();
                // Records the missing tethering support before the activity finishes.
                TetheringDialog.setTetheringSupported(activity, false);
                activity.finish();
            }
        } else {
            activity.reconnectPending = false;
            if (!activity.isFinishing()) {
                TetheringDialog fragment = new TetheringDialog();
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.add(fragment, TetheringDialog.class.toString());
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onReady() {
        activity.showProgress();
        lookup.searchWireDevices(activity, new TetherDeviceCallback(this));
    }

    @Override
    public void onNotReady() {
        handleTethering();
    }
}
