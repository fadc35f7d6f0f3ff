/*
 * Serves a session with no device: services come from two parallel resource arrays, no remote is
 * offered, and start2 only loads features before signalling completion. The device class name is a
 * fixed key, not derived from the device.
 */
package app.session;

import android.app.Activity;
import android.content.res.Resources;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;

import app.control.MediaPlayerManager;
import app.service2.ServiceBitmask;

import java.util.HashMap;

public class OfflineSession extends app.session.DeviceHandler {
    /**
     * Static, so the map built by the first getServices call is shared by every OfflineSession for
     * the life of the process.
     */
    private static HashMap<ServiceBitmask.ServiceType, String> cachedServices = null;
    public OfflineSession(Activity activity) {
        super(activity);
    }

    @Override
    public HashMap<ServiceBitmask.ServiceType, String> getServices(DeviceInfo device) {
        // Built once from the bitmask/enabled resource arrays, then reused
        if (cachedServices == null) {
            cachedServices = new HashMap<>();
            // Resources come from the player manager's activity, not the one passed to the
            // constructor.
            Resources r = MediaPlayerManager.getInstance().getActivity().getResources();
            int[] bitmasks = r.getIntArray(R.array.offline_service_bit_mask);
            String[] enableds = r.getStringArray(R.array.offline_service_eanbled);
            // Both arrays are read at the same index, so the enabled array needs at least as many
            // entries as the bitmask array. Bitmasks that forBitmask maps to null are skipped, and
            // if two map to one type, the later value wins.
            for (int i = 0; i < bitmasks.length; i++) {
                ServiceBitmask.ServiceType serviceType = ServiceBitmask.forBitmask(bitmasks[i]);
                if (serviceType != null) {
                    cachedServices.put(serviceType, enableds[i]);
                }
            }
        }

        return cachedServices;
    }

    @Override
    public void start2(Activity activity, DeviceInfo device) {
        loadFeatures(activity, device);
        notifyDone();
    }

    @Override
    public String getUrlParameter(DeviceInfo device) {
        return "&type=offline";
    }

    @Override
    public String getDeviceClassName(DeviceInfo device) {
        return "offline.preference.name";
    }

    @Override
    public boolean shouldShowRemote() {
        return false;
    }
}
