/*
 * Device controller used when no device is connected: connect only initialises services and calls
 * notifyStopped. getServices builds the service map once from two resource arrays. It matches each
 * bit-mask entry to a ServiceUtils service and pairs it with the same-index entry of the
 * enabled-keys array. The result is cached in a static field shared by all instances.
 */
package com.teltetix.iezvu.device;

import android.app.Activity;
import android.content.res.Resources;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.filter.ServiceUtils;

import java.util.HashMap;

public class OfflineService extends DeviceController {

    /**
     * Being static, the map is built once per process and is then returned to every caller,
     * whatever DeviceInfo they pass.
     */
    private static HashMap<ServiceUtils.Service2, String> cachedServices;

    public OfflineService(Activity activity) {
        super(activity);
    }

    @Override
    public void connect(Activity original, DeviceInfo deviceInfo) {
        initServices(original, deviceInfo);
        notifyStopped();
    }

    @Override
    public HashMap<ServiceUtils.Service2, String> getServices(DeviceInfo deviceInfo) {
        if (cachedServices == null) {
            cachedServices = new HashMap<ServiceUtils.Service2, String>();
            // The first call needs MediaPlayerManager to have a current activity, because
            // resources are read from it.
            Resources resources = MediaPlayerManager.getInstance().getCurrentActivity().getResources();
            int[] b = resources.getIntArray(R.array.offline_service_bit_mask);
            String[] ckeys = resources.getStringArray(R.array.offline_service_eanbled);
            // The two arrays are paired by index, so the keys array must be at least as long as
            // the bit-mask array. Bit masks with no matching service are skipped.
            for (int i=0; i<b.length; i++) {
                ServiceUtils.Service2 service = ServiceUtils.findServiceByBitmask(b[i]);
                if (service != null) {
                    cachedServices.put(service, ckeys[i]);
                }
            }
        }
        return cachedServices;
    }

    @Override
    public boolean isCustomUi() {
        return false;
    }

    @Override
    public String getDeviceKey(DeviceInfo deviceInfo) {
        return "offline.preference.name";
    }

    @Override
    public String getTypeParam(DeviceInfo deviceInfo) {
        return "&type=offline";
    }
}
