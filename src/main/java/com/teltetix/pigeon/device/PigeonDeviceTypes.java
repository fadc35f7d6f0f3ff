package com.teltetix.pigeon.device;

import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;

/**
 * The product type name a projector announces ("type"), for reports; "ezcast" when it has none.
 */
public class PigeonDeviceTypes {
    public static String getTypeName(PigeonDeviceInfo device) {
        String type = device.getParameter("type");
        return type != null && !type.isEmpty() ? type : "ezcast";
    }
}
