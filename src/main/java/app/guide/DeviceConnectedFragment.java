/*
 * Setup wizard screen driven by the SetupWizardController given through setNavigator, which must
 * be set before the view is created, because onCreateView uses it at once. Its buttons resume the
 * connection or end the wizard. The controller reports back through the callbacks, which this
 * screen answers with toasts.
 */
package app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

/**
 * The receiver is connected but the phone has no internet: the user puts the receiver on a network
 * with internet (or the phone back on one) and continues, or finishes the guide here.
 */
public class DeviceConnectedFragment extends Fragment implements BackPressHandler, SetupWizardController.SetupFragmentCallbacks {
    private SetupWizardController navigator;

    public void setNavigator(SetupWizardController navigator) {
        this.navigator = navigator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_guide_device_connected, container, false);
        // The device name is shown only when the controller already knows the device.
        if (navigator.getDeviceInfo() != null) {
            ((TextView) view.findViewById(R.id.tv_device_name)).setText(navigator.getDeviceInfo().getName());
        }
        view.findViewById(R.id.iv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next hands control back to the controller to resume connecting.
                navigator.resumeConnection();
            }
        });
        view.findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip ends the whole wizard from this screen.
                navigator.finishSetup();
            }
        });
        return view;
    }

    @Override
    public boolean onBackPressed() {
        // Back steps the wizard back; returning true tells the activity the press was consumed.
        navigator.goBack();
        return true;
    }

    @Override
    public void onReconnect() {
        // A reconnect reported on this screen shows the no-internet message.
        Toast.makeText(getActivity(), R.string.text_guide_no_internet, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onConnectFailed() {
        // A failed connection is shown as a short toast.
        Toast.makeText(getActivity(), R.string.text_connection_fail, Toast.LENGTH_SHORT).show();
    }
}
