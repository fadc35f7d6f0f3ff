/*
 * Starts screen mirroring only once overlay permission is granted. onCreate asks PermissionHelper
 * for that permission. Only the onGranted callback passes the launching intent to
 * handleInitAdbMirrorIntent, and onDenied starts nothing. Routing depends on the intent's action:
 * the ADB init action rebuilds an intent for UsbMirrorService, the accessory-attached action hands
 * the accessory to UsbAccessoryMirrorService, and any other action starts no service. Both
 * callbacks finish the activity, so it never stays on screen.
 */
package com.teltetix.ezdisplay.service;

import app.auth.PermissionHelper;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

/**
 * Invisible trampoline that forwards the init-ADB-mirror request to UsbMirrorService, or an attached
 * USB accessory to UsbAccessoryMirrorService, only after overlay permission is granted, and finishes
 * either way.
 */
public class LaunchScreenCastActivity extends Activity {
    /**
     * Copies the caller's extras into a fresh service intent rather than forwarding the original.
     * Missing extras get defaults: port -1, framerate 0 and bitrate 0.
     */
    private void handleInitAdbMirrorIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals("com.teltetix.ezdisplay.service.initadbmirror")) {
            int port = intent.getIntExtra("port", -1);
            int framerate = intent.getIntExtra("framerate", 0);
            int bitrate = intent.getIntExtra("bitrate", 0);
            Intent mirroringIntent = new Intent(this, UsbMirrorService.class);
            mirroringIntent.setAction("com.teltetix.ezdisplay.service.initadbmirror");
            mirroringIntent.putExtra("port", port);
            mirroringIntent.putExtra("framerate", framerate);
            mirroringIntent.putExtra("bitrate", bitrate);
            // The msg extra is copied only when present, so the service sees no msg key at all
            // when the caller gave none.
            String msg = intent.getStringExtra("msg");
            if (msg != null) {
                mirroringIntent.putExtra("msg", msg);
            }
            startService(mirroringIntent);
        } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
            // An attached accessory (AOA) is handed to the accessory mirroring service.
            Intent accessoryIntent = new Intent(this, UsbAccessoryMirrorService.class);
            accessoryIntent.setAction(UsbAccessoryMirrorService.ACTION_INIT_ACCESSORY);
            accessoryIntent.putExtra(UsbAccessoryMirrorService.EXTRA_USB_ACCESSORY, (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY));
            startService(accessoryIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionHelper.checkOverlayPermission(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                LaunchScreenCastActivity activity = LaunchScreenCastActivity.this;
                activity.handleInitAdbMirrorIntent(activity.getIntent());
                // startService has already been called at this point, so finishing here does not
                // stop the service that was just started.
                LaunchScreenCastActivity.this.finish();
            }

            @Override
            public void onDenied() {
                // Denial finishes the activity without starting any service, so the request is
                // dropped.
                LaunchScreenCastActivity.this.finish();
            }
        });
    }
}
