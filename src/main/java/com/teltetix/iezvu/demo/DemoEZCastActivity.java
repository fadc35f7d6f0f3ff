/*
 * Adds a demo info panel to the cast activity. When a service other than help, apps or shopping is
 * selected, and the launching intent has not turned it off, a fragment is placed in
 * demo_info_place. Its "more" button relaunches this same activity in web-service mode on a page
 * URL that carries the device id and app version.
 */
package com.teltetix.iezvu.demo;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.teltetix.ezcastpro.R;
import app.util.AppInfo;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.activity.EzCastActivity;
import app.service2.ServiceBitmask.ServiceType;

public class DemoEZCastActivity extends EzCastActivity {
    private DemoInfoFragment infoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void showDemoInfo() {
        infoFragment = new DemoInfoFragment();
        infoFragment.setListener(new DemoInfoFragment.MoreClickListener() {
            @Override
            public void onMoreClick() {
                // The device id and app version are appended as query values, so the page gets
                // this install's details.
                String url = "http://www.vendor.example/msg/ezmore.php?&ac=demomode&aa=" + AppInfo.getDeviceId(getApplicationContext())
                        + "&av=" + AppUtils.getAppVersion(getApplicationContext());
                Intent i = new Intent(DemoEZCastActivity.this, DemoEZCastActivity.class);
                i.putExtra("ezcast.servicebit.ezcastactivity.bundle", ServiceType.SERVICE_WEB.getBitmask());
                i.putExtra("com.teltetix.demo_mode_bundle_key", true);
                i.putExtra("com.teltetix.remote.TabActivity.default_url", url);
                i.putExtra("alwaysFullScreen", true);
                i.putExtra("com.teltetix.wants_exit_to_main_button", true);
                i.putExtra("com.teltetix.wants_fix_screen", false);
                i.putExtra("com.teltetix.BaseEZCastActivity.device_info", getCurrentDevice());
                // Setting this to false means the relaunched copy never shows the panel again.
                i.putExtra("com.teltetix.iezvu.demoactivity.wants_demo_info", false);
                startActivityForResult(i, 0);
            }
        });
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.demo_info_place, infoFragment);
        transaction.commit();
    }

    @Override
    protected void onServiceSelected(int serviceId) {
        // The extra defaults to true, so a normal launch shows the panel.
        if (getIntent().getBooleanExtra("com.teltetix.iezvu.demoactivity.wants_demo_info", true)) {
            if (serviceId != ServiceType.SERVICE_HELP.getBitmask()
                    && serviceId != ServiceType.SERVICE_APPS.getBitmask()
                    && serviceId != ServiceType.SERVICE_SHOPPING.getBitmask()) {
                showDemoInfo();
            }
        }
        // The parent handles the service after the panel is placed, whether or not the panel is
        // shown.
        super.onServiceSelected(serviceId);
    }
}
