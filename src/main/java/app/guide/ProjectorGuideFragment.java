/*
 * Projector branch of the guide, where the user picks a wired or a wireless projector. The wired
 * choice reuses the navigator's DEVICE_TYPE_WIRE path, and the wireless choice goes to the
 * direct-connect path. Skip resets the flow without logging, and back steps back through the
 * navigator.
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

public class ProjectorGuideFragment extends Fragment implements BackPressHandler {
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
        // Always reported as handled after goBack, so the host does not act on the press.
        navigator.goBack();
        return true;
    }

    private int getLayoutId() {
        return R.layout.layout_projector_guide;
    }

    private void bindViews(View view) {
        view.findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.resetFlow();
            }
        });

        view.findViewById(R.id.iv_projector_wire).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendEvent("product", "manual", "projector_wire");
                // Wired projectors take the same route as the wire option of the device picker;
                // only the event label differs.
                navigator.onDeviceTypeSelected(SetupWizardController.DeviceType.DEVICE_TYPE_WIRE);
            }
        });

        view.findViewById(R.id.iv_projector_wireless).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendEvent("product", "manual", "projector_wifi");
                // Wireless projectors bypass device-type selection and call connectDirect instead.
                navigator.connectDirect();
            }
        });
    }
}
