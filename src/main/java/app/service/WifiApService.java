/*
 * Plugin that connects to the device's Wi-Fi hotspot through WifiApDialogFragment, optionally
 * preceded by a four-image guide popup. connect shows the guide when PopUp says the message should
 * show and the guide feature flag is on; finishing or backing out of the guide opens the hotspot
 * dialog. The dialog's connect callbacks first forward to an optional external listener, then
 * dismiss the dialog or show a toast.
 */
package app.service;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.popupinfo.PopUp;
import com.teltetix.iezvu.wifiap.WifiApDialogFragment;

import com.teltetix.iezvu.config.FeatureFlags;
import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;

public class WifiApService extends EzCastPlugin {
    /**
     * Optional observer set through setWifiApListener; when it is null, dialog events are handled
     * only locally.
     */
    private WifiApDialogFragment.ConnectCallback wifiApListener;

    @Override
    protected String getFragmentTag() {
        return WifiApService.class.toString();
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_WIFIAP.getServiceName();
    }

    @Override
    public void connect(final Activity activity, int containerId, DeviceInfo devInfo, Bundle extras, String arg) {
        final PopUp popUp = new PopUp(new int[]{R.drawable.wifiap_01,
                R.drawable.wifiap_02,
                R.drawable.wifiap_03,
                R.drawable.wifiap_04});

        // Both conditions must hold; otherwise the hotspot dialog opens directly.
        if (PopUp.shouldShowMessage(activity, getFragmentTag()) && FeatureFlags.isGuideEnabled()){
            popUp.setSwipeMode(false);
            popUp.setListener(new PopUp.PopUpListener() {
                @Override
                public void onBackPressed(int page) {
                    popUp.dismiss();
                    showWifiApDialog(activity, devInfo);
                }
                @Override
                public void onFinish() {
                    // Saving under the fragment tag lets shouldShowMessage, which checks the same
                    // tag, suppress the guide on later connects.
                    popUp.saveSkipMessage(activity, getFragmentTag());
                    popUp.dismiss();
                    showWifiApDialog(activity, devInfo);
                }
            });

            popUp.show(activity.getFragmentManager(), null);
        } else {
            showWifiApDialog(activity, devInfo);
        }
    }

    private void showWifiApDialog(final Activity activity, final DeviceInfo info) {
        final WifiApDialogFragment dialog = new WifiApDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.teltetix.wifiap.deviceinfobundle", info);
        dialog.setArguments(args);
        dialog.setConnectCallback(new WifiApDialogFragment.ConnectCallback() {

            // The dialog closes as soon as a connect starts, before any success or failure
            // arrives.
            @Override
            public void onConnectStarted() {
                if(wifiApListener != null)
                    wifiApListener.onConnectStarted();

                dialog.dismiss();
                Toast.makeText(activity, R.string.hotspot_prepare, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onConnectSucceeded() {
                if(wifiApListener != null)
                    wifiApListener.onConnectSucceeded();

                Toast.makeText(activity, R.string.hotspot_dongle_connect, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onConnectFailed() {
                if(wifiApListener != null)
                    wifiApListener.onConnectFailed();

                dialog.dismiss();
            }
        });

        // Shown with a null tag, so the dialog cannot be found later by tag.
        dialog.show(activity.getFragmentManager(), null);
    }

    /**
     * Can be set before or after connect, because the callbacks read the field only when they
     * fire.
     */
    public void setWifiApListener(WifiApDialogFragment.ConnectCallback listener) {
        wifiApListener = listener;
    }
}
