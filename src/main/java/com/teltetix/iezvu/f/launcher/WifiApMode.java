/*
 * Leads the user into hotspot setup when a connection is requested. connectWithOptions may first
 * show an image pop-up of five drawables and, however it closes, then opens WifiApDialogFragment.
 * That dialog's listener starts the hotspot, reconnects after a dongle connection, or reports
 * problems with toasts. All of this runs through the IEzVuMainActivity passed in and the device
 * info captured by the anonymous listeners.
 */
package com.teltetix.iezvu.f.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.config.DeviceFlags;
import com.teltetix.iezvu.f.service.Cellular3g4gService;
import com.teltetix.iezvu.mode.DisplayMode;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.popupinfo.PopUp;
import com.teltetix.iezvu.wifiap.WifiApDialogFragment;

public class WifiApMode extends DisplayMode {
    private Cellular3g4gService descriptor = new Cellular3g4gService();

    @Override
    public ModeDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void start(Activity activity, Bundle bundle, DeviceInfo deviceInfo) {

    }

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, final DeviceInfo deviceInfo, ControlEvent controlEvent) {
        final PopUp popUp = new PopUp(
                new int[]{R.drawable.wifiap_01,
                        R.drawable.wifiap_02,
                        R.drawable.wifiap_03,
                        R.drawable.wifiap_04,
                        R.drawable.wifiap_05});
        // The pop-up appears only if PopUp.shouldShow agrees for a key built from this class's
        // name and DeviceFlags.isWifiApEnabled() is true; otherwise the dialog opens straight
        // away.
        if (PopUp.shouldShow(activity, WifiApMode.class.toString()) && DeviceFlags.isWifiApEnabled()) {
            popUp.setListener(new PopUp.PopUpListener() {
                @Override
                public void onConfirm() {
                    // Only confirming records the pop-up, under the same key that shouldShow
                    // checks. Dismissing records nothing, so whether it appears again is left to
                    // shouldShow.
                    popUp.markAsShown(activity, WifiApMode.class.toString());
                    popUp.dismiss();
                    showWifiApDialog(activity, deviceInfo);
                }

                @Override
                public void onDismissed(int btnId) {
                    popUp.dismiss();
                    showWifiApDialog(activity, deviceInfo);
                }
            });

            popUp.show(activity.getFragmentManager(), null);
        } else {
            showWifiApDialog(activity, deviceInfo);
        }
    }

    private void showWifiApDialog(final IEzVuMainActivity activity, final DeviceInfo deviceInfo) {
        final WifiApDialogFragment dialog = new WifiApDialogFragment();
        Bundle bundle = new Bundle();
        // The device info reaches the dialog under its own bundle key, separate from the keys the
        // fragment-based modes use.
        bundle.putParcelable("com.teltetix.wifiap.deviceinfobundle", deviceInfo);
        dialog.setArguments(bundle);
        dialog.setListener(new WifiApDialogFragment.WifiApDialogListener() {
            @Override
            public void onPrepare() {

                // The hotspot is requested before the dialog closes, and the toast then tells the
                // user it is being prepared.
                activity.startHotspot();
                dialog.dismiss();
                Toast.makeText(activity, R.string.hotspot_prepare, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onDongleConnect() {
                Toast.makeText(activity, R.string.hotspot_dongle_connect, Toast.LENGTH_LONG).show();
                // A Handler made with no arguments posts to the looper of the thread that calls
                // onDongleConnect. After 1500 milliseconds it calls waitForWifiConnection and then
                // reconnect, in that order. This callback leaves the dialog open.
                Handler delayHandler = new Handler();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.waitForWifiConnection();
                        activity.reconnect();
                    }
                }, 1500);
            }

            @Override
            public void onFormatError() {
                // Unlike the other toasts, this message is a literal rather than a string
                // resource.
                Toast.makeText(activity, "SSID or Password format error", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        dialog.show(activity.getFragmentManager(), null);
    }

    @Override
    public void connect(IEzVuMainActivity activity, DeviceInfo deviceInfo) {
    }
}
