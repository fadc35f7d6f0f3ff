package app.qrconnect;

import android.content.Context;

import com.teltetix.amlib.qrconnect.QrConnectUtils;
import com.teltetix.amlib.qrconnect.QrPayloadParser;

import java.util.Map;

/**
 * The scanned code's network (QrConnectUtils) as the QR screens read it: the receiver's access
 * point, its passphrase from the code's payload, and the phone's current SSID without quotes, as
 * its callers compare it with the code's SSID.
 */
public class DeviceImageFiles extends QrConnectUtils {
    public static String getCurrentSsid(Context context) {
        String ssid = QrConnectUtils.getCurrentSsid(context);
        return ssid == null ? null : ssid.replaceAll("\"", "");
    }

    public static String getSoftApSsid(Map<String, String> params) {
        return params.get("softap_ssid");
    }

    public static String getWpa2Passphrase(Map<String, String> params) {
        return QrPayloadParser.decryptPayload(params.get("P"));
    }
}
