/*
 * Builds the URLs the app opens for a device, all by static string concatenation. Server pages
 * start from getServerBaseUrl, which picks a test or production base from a stored debug flag.
 * Most of them carry the shared query string from buildQueryParams with a page-specific af value.
 * Report endpoints on fixed hosts carry little more than the type parameter, and device pages are
 * file names appended to getWebRoot. A null DeviceInfo or controller does not stop a URL from
 * being built; the device-derived fields just come out empty.
 */
package com.teltetix.iezvu.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.config.DeviceFlags;
import com.teltetix.iezvu.mode2.AbstractDeviceController;
import com.teltetix.iezvu.product.ProductTypes;
import app.util.AppInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class DeviceUrlBuilder {
    /**
     * Server pages differ only in path and in the af value passed to buildQueryParams; here it is
     * af=cloudvideo. Because the query string begins with '&', the result reads as
     * base/webdefault.php?&ac=... .
     */
    public static String getCloudVideoUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        String url = getServerBaseUrl(context) + "/webdefault.php?" + buildQueryParams(context, deviceInfo, controller, "cloudvideo");
        return url;
        
    }

    public static String getTvUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        String url = getServerBaseUrl(context) + "/webdefault.php?" + buildQueryParams(context, deviceInfo, controller, "tv");
        return url;
    }

    public static String getCommentUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        String url = getServerBaseUrl(context) + "/webdefault.php?" + buildQueryParams(context, deviceInfo, controller, "comment");
        return url;
    }

    public static String getUpdateUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        String url = getServerBaseUrl(context) + "/webdefault.php?" + buildQueryParams(context, deviceInfo, controller, "update");
        return url;
    }

    public static String getMirrorUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        // Uses its own path but the same shared query string as the other server pages, with
        // af=ezmirror.
        String url = getServerBaseUrl(context) + "/msg/mira.php?" + buildQueryParams(context, deviceInfo, controller, "ezmirror");
        return url;
    }

    public static String getDlnaInfoUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        String url = getServerBaseUrl(context) + "/info.php?" + buildQueryParams(context, deviceInfo, controller, "dlna");
        return url;
    }

    public static String getDlnaHelpUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        String url = getServerBaseUrl(context) + "/help.php?" + buildQueryParams(context, deviceInfo, controller, "dlna");
        return url;
    }

    public static String getAdverUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        String url = getServerBaseUrl(context) + "/adver.php?" + buildQueryParams(context, deviceInfo, controller, "adver");
        return url;
    }

    public static String getCommentNoticeUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        // Shares af=comment with getCommentUrl; only the path differs.
        String url = getServerBaseUrl(context) + "/upgrade/ezcast/appupgrade/cmmt_notice.php?" + buildQueryParams(context, deviceInfo, controller, "comment");
        return url;
    }

    public static String getAppPageUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        // Takes its path from DeviceFlags instead of a literal and passes an empty af, so the
        // query contains af= with no value.
        String url = getServerBaseUrl(context) + DeviceFlags.getAppPagePath() + "?" + buildQueryParams(context, deviceInfo, controller, "");
        return url;
    }

    public static String getSocialPageUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        String url = getServerBaseUrl(context) + "/social_page.php?" + buildQueryParams(context, deviceInfo, controller, "social");
        return url;
    }

    public static String getRadioUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        String url = getServerBaseUrl(context) + "/liveradio.php?" + buildQueryParams(context, deviceInfo, controller, "radio");
        return url;
    }

    /**
     * Passes no device and no controller, so ac, da and the type parameter come out empty and only
     * app-side fields carry values.
     */
    public static String getHelpUrl(Activity activity) {
        String url = getServerBaseUrl(activity) + "/webdefault.php?" + buildQueryParams(activity, null, null,"help");
        return url;
    }

    public static String getEzchannelUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        // The redirect target is URL-encoded by getEncodedLoginRedirect so its own colon and
        // slashes stay inside this one query value.
        String url = getServerBaseUrl(context) + "/webdefault.php?"
                + buildQueryParams(context, deviceInfo, controller, "ezchannel")
                + "&login_redirect_url=" + getEncodedLoginRedirect();
        return url;
    }

    public static String getWebHelpUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        // Uses a fixed host instead of getServerBaseUrl, so the debug flag has no effect on this
        // URL.
        String url = "http://www.vendorsite.example/help.php?" + buildQueryParams(context, deviceInfo, controller, "ezmirror");
        return url;
    }

    public static String getWebVideoRxUrl(DeviceInfo deviceInfo, AbstractDeviceController controller) {
        // Carries only the type parameter, which already starts with '&' when a type is known, so
        // the query reads ?&type=... .
        String url = "http://cloud.vendorsite.example/webvideo_rx.php?" + getTypeParam(deviceInfo, controller);
        return url;
    }

    public static String getVideoReportUrl(DeviceInfo deviceInfo, AbstractDeviceController controller) {
        String url = "http://cloud.vendorsite.example/videoreport_rx.php?" + getTypeParam(deviceInfo, controller);
        return url;
    }

    public static String getDongleInfoRxUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        // The MAC address goes in as the app value, and getTypeParam appends directly after it.
        String url = "http://cloud.vendorsite.example/dongleinfo_rx.php?app=" + AppInfo.getMacAddress(context) + getTypeParam(deviceInfo, controller);
        return url;
    }

    public static String getJsUpdateUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        // The JS version comes from a string resource; the shared query string follows it directly
        // because that string starts with '&'.
        String url = getServerBaseUrl(context) + "/view/updatejs.php?app_id=android&version=" + context.getResources().getString(R.string.ezcast_js_version) + buildQueryParams(context, deviceInfo, controller, "");
        return url;
    }

    public static String getWebDefaultUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        // Builds its own query instead of using buildQueryParams. af is fixed to web and al to US,
        // and the av, l and checksum fields are absent.
        String url = getServerBaseUrl(context) + "/webdefault.php?&os=android&af=web&al=US&ac=" + getEncodedDeviceName(deviceInfo) + "&tt=" + getAppChannel(context) + "&aa=" + AppInfo.getMacAddress(context) + "&da=" + getDeviceId(deviceInfo) + getTypeParam(deviceInfo, controller) + "&app=" + getAppPackageName(context);
        return url;
    }

    public static String getWebDefaultLocaleUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        // Has the same fields as getWebDefaultUrl, except that al takes the default locale's
        // country code, for example FR for a French locale.
        String url = getServerBaseUrl(context) + "/webdefault.php?&os=android&af=web&al=" + Locale.getDefault().getCountry() + "&ac=" + getEncodedDeviceName(deviceInfo) + "&tt=" + getAppChannel(context) + "&aa=" + AppInfo.getMacAddress(context) + "&da=" + getDeviceId(deviceInfo) + getTypeParam(deviceInfo, controller) + "&app=" + getAppPackageName(context);
        return url;
    }

    public static String getDongleInfoJsonUrl(DeviceInfo deviceInfo) {
        // With a null device the web root is empty, so the result is the bare file name.
        String url = getWebRoot(deviceInfo) + "dongleInfo.json";
        return url;
    }

    public static String getRs232CtrlUrl(DeviceInfo deviceInfo) {
        String url = getWebRoot(deviceInfo) + "rs232_ctrl.html";
        return url;
    }

    public static String getAirdiskUrl(DeviceInfo deviceInfo) {
        String url = getWebRoot(deviceInfo) + "airdisk.html";
        return url;
    }

    public static String getWebSettingUrl(DeviceInfo deviceInfo) {
        String url = getWebRoot(deviceInfo) + "websetting.html";
        return url;
    }

    public static String getCbvUrl(DeviceInfo deviceInfo) {
        String url = getWebRoot(deviceInfo) + "cbv.html";
        return url;
    }

    public static String getAppServiceUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller) {
        // Appends '&app=' straight onto the service URL from DeviceFlags, without adding a '?' of
        // its own.
        String url = DeviceFlags.getServiceUrl() + "&app=" + AppInfo.getMacAddress(context) + getTypeParam(deviceInfo, controller);
        return url;
    }

    /**
     * Reads the debug flag on every call, so a changed setting applies to the next URL built.
     */
    public static String getServerBaseUrl(Context context) {
        String serverBase;
        if(isDebugMode(context)) {
            serverBase = context.getResources().getString(R.string.test_ezcast_url);
        } else {
            serverBase = context.getResources().getString(R.string.base_ezcast_url);
        }
        return serverBase;
    }

    /**
     * Assembles the common query string, which always starts with '&' so callers can place it
     * after '?' or after other parameters. The locale string can contain '#' when the locale has a
     * script, as in sr_RS_#Latn. That '#' is escaped to %23 so it is not read as a URL fragment.
     * The checksum is the MD5 hex of the device ID, a tab character and the word bind.
     */
    private static String buildQueryParams(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller, String af) {
        return "&ac=" +
                getEncodedDeviceName(deviceInfo) +
                "&al=" + Locale.getDefault().getCountry() +
                "&tt=" + getAppChannel(context) +
                "&da=" + getDeviceId(deviceInfo) +
                "&aa=" + AppInfo.getMacAddress(context) +
                "&av=" + AppUtils.getAppVersion(context) +
                "&af=" + af +
                "&os=" + "android" +
                getTypeParam(deviceInfo, controller) +
                "&app=" + getAppPackageName(context) +
                "&l=" + Locale.getDefault().toString().replace("#", "%23") +
                "&checksum=" + md5(getDeviceId(deviceInfo) + "\tbind");
    }

    /**
     * Mode 0 is MODE_PRIVATE. The flag defaults to false, so the production base is used until the
     * debug key is stored as true.
     */
    public static boolean isDebugMode(Context context) {
        SharedPreferences settings = context.getSharedPreferences("EZCastSettings", 0);
        boolean enabled = settings.getBoolean(("ezcast_debug_mode"), false);
        return enabled;
    }

    public static String getWebRoot(DeviceInfo deviceInfo) {
        String webRoot = "";
        if(deviceInfo != null) {
            webRoot = deviceInfo.getParameter("webroot");
            if(webRoot == null || webRoot.isEmpty()) {
                webRoot = "http://"+deviceInfo.getIpAddress().getHostAddress()+"/";
            } else {
                webRoot = AppUtils.normalizeUrl(webRoot);
            }
        }
        return webRoot;
    }

    /**
     * Returns an empty string only for a null device; otherwise it returns the deviceid parameter
     * exactly as getParameter gives it.
     */
    public static String getDeviceId(DeviceInfo deviceInfo) {
        String deviceId = "";
        if(deviceInfo != null) {
            deviceId = deviceInfo.getParameter("deviceid");
        }
        return deviceId;
    }

    /**
     * When the device's type key is in ProductTypes.keyToValueMap, returns '&type=' plus the
     * mapped value. Otherwise it returns the controller's title as it stands, or an empty string
     * when there is no controller either.
     */
    public static String getTypeParam(DeviceInfo deviceInfo, AbstractDeviceController controller ) {
        String typeParam = "";
        if(deviceInfo != null && deviceInfo.getParameter("type") != null && ProductTypes.keyToValueMap.containsKey(deviceInfo.getParameter("type"))) {
            typeParam = "&type=" + ProductTypes.keyToValueMap.get(deviceInfo.getParameter("type"));
        } else if(controller != null) {
            typeParam = controller.getTitle();
        }
        return typeParam;
    }

    public static String getDeviceName(DeviceInfo deviceInfo) {
        String name = "";
        if(deviceInfo != null) {
            name = deviceInfo.getName();
        }
        return name;
    }

    /**
     * Encodes with UTF-8 so spaces and non-ASCII names fit in a query, for example a space becomes
     * '+'. If the encoding throws, the exception is logged and an empty string is returned.
     */
    public static String getEncodedDeviceName(DeviceInfo deviceInfo) {
        String encodedName = "";
        try {
            encodedName = URLEncoder.encode(getDeviceName(deviceInfo), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedName;
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Looks the channel up through the application context, not through the context passed in.
     */
    public static String getAppChannel(Context context) {
        return AppUtils.getChannel(context.getApplicationContext());
    }

    /**
     * Returns the lowercase hex digest, two characters per byte, which makes 32 characters for
     * MD5's 16 bytes. If the MD5 algorithm is unavailable, no digest exists and the method returns
     * an empty string.
     */
    public static String md5(String str){
        MessageDigest messageDigest = null;
        try {

            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();

            messageDigest.update(str.getBytes("UTF-8"));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String ret = "";
        if(messageDigest != null) {
            byte[] byteArray = messageDigest.digest();

            StringBuffer md5StrBuff = new StringBuffer();

            for (int i = 0; i < byteArray.length; i++) {

                // Integer.toHexString drops leading zeros, so byte 0x0A gives 'a' and needs a '0'
                // prepended to become '0a'. Masking with 0xFF keeps a negative byte from becoming
                // an eight-character value such as ffffffab.
                if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                    md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
                else
                    md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));

            }

            ret = md5StrBuff.toString();
        }

        return ret;
    }

    public static String getEncodedLoginRedirect() {
        String encodedLoginRedirect = "";
        try {
            // Encodes the app's login deep link so it can travel as a single query value.
            encodedLoginRedirect = URLEncoder.encode("ezchannel://vendorapp.example/login", "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedLoginRedirect;
    }

    public static String getAppsUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller){
        // Works like the other webdefault pages and differs only in af=apps; getShoppingUrl below
        // uses af=shopping.
        String url = getServerBaseUrl(context) + "/webdefault.php?" + buildQueryParams(context, deviceInfo, controller, "apps");
        return url;
    }

    public static String getShoppingUrl(Context context, DeviceInfo deviceInfo, AbstractDeviceController controller){
        String url = getServerBaseUrl(context) + "/webdefault.php?" + buildQueryParams(context, deviceInfo, controller, "shopping");
        return url;
    }

    public static String getMainPageUrl(DeviceInfo deviceInfo){
        String url = getWebRoot(deviceInfo) + "main.html";
        return url;
    }

    public static String getLinkUrl(Activity activity, DeviceInfo deviceInfo, AbstractDeviceController controller){
        // Takes an Activity but uses it only as a Context, with af=link.
        String url = getServerBaseUrl(activity) + "/webdefault.php?" + buildQueryParams(activity, deviceInfo, controller, "link");
        return url;
    }
}
