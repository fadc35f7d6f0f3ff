/*
 * Manual device-type picker in the setup guide. Tapping a device image passes the matching
 * DeviceType to the navigator, which decides the next screen. Skip logs a guide event and resets
 * the flow. The fragment handles back itself by asking the navigator to step back.
 */
package app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

import app.analytics.Analytics;

public class DeviceOptionFragment extends Fragment implements BackPressHandler {
    private SetupWizardController navigator;

    public void setNavigator(SetupWizardController navigator) {
        this.navigator = navigator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Always returns true after delegating to the navigator, so every back press on this
        // screen is reported as handled.
        navigator.goBack();
        return true;
    }

    private int getLayoutId() {
        return R.layout.layout_guide_option;
    }

    private void bindViews(View view) {
        // Skip leaves the guide entirely through resetFlow instead of stepping back one screen.
        view.findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendEvent("guide", "skip", "manual");

                navigator.resetFlow();
            }
        });

        view.findViewById(R.id.iv_wifi_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendEvent("product", "manual", "wifi");

                // Each image maps to exactly one DeviceType constant, and the event label names
                // the same type as the constant.
                navigator.onDeviceTypeSelected(SetupWizardController.DeviceType.DEVICE_TYPE_WIFI);
            }
        });

        view.findViewById(R.id.iv_wire_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendEvent("product", "manual", "wire");

                navigator.onDeviceTypeSelected(SetupWizardController.DeviceType.DEVICE_TYPE_WIRE);
            }
        });

        view.findViewById(R.id.iv_magic_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendEvent("product", "manual", "magic");

                navigator.onDeviceTypeSelected(SetupWizardController.DeviceType.DEVICE_TYPE_MAGIC);
            }
        });

        // The projector image selects DEVICE_TYPE_PROJECTOR without sending an analytics event
        // first.
        view.findViewById(R.id.iv_projector_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.onDeviceTypeSelected(SetupWizardController.DeviceType.DEVICE_TYPE_PROJECTOR);
            }
        });
    }
}
