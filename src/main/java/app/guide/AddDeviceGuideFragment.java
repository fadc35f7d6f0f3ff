/*
 * First-time guide screen with two choices: start adding a device, or skip. Each button logs an
 * analytics event and then hands control to the SetupWizardController given through setNavigator,
 * either starting a scan or resetting the flow.
 */
package app.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teltetix.ezcastpro.R;

import app.analytics.Analytics;

public class AddDeviceGuideFragment extends Fragment {
    /**
     * Set only by the host through setNavigator and not restored by the fragment. Both click
     * listeners use it directly, so it must be set before either button can be tapped.
     */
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
        bindButtons(rootView);
        return rootView;
    }

    private int getLayoutId() {
        return R.layout.layout_add_device;
    }

    private void bindButtons(View view) {
        view.findViewById(R.id.iv_adddevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendEvent("guide", "start guide", "first time use");

                navigator.startScan();
            }
        });

        view.findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendEvent("guide", "skip", "first time use");

                navigator.resetFlow();
            }
        });
    }
}
