/*
 * Builds the URL strings the app uses to reach remote web services and a connected device's own
 * web pages. Nearly every service address goes through withHostPrefix, which reads the stage-site
 * preference on each call, so one non-empty value redirects all hosts at once. Web-page URLs
 * append a query from buildCommonParams, which gathers device name, locale, app kind, device id,
 * version, type, family and an MD5 checksum from md5Hex. Device-local pages instead start from
 * getDeviceBaseUrl, which works from the DeviceInfo alone. Feature flags choose between v2 and
 * legacy paths in a few methods.
 */
package app.common;

import android.content.Context;
import android.net.Uri;

import app.auth.AppStorage;
import app.device.RemoteDeviceInfo;
import com.teltetix.iezvu.config.FeatureFlags;
import app.flavor.FlavorConfig;
import app.util.AppInfo;
import app.util2.DateUtils;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.BuildVariant;
import com.teltetix.iezvu.activity.EzCastPreferenceActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

public class EzCastUrls {
    
    public static String getChannelHomeUrl ( Context context ) {
        return withHostPrefix ( context, "https://channel-v2.ezcast.com/#home" );
    }

    public static String getChannelManagementUrl ( Context context ) {
        return withHostPrefix ( context, "https://channel-v2.ezcast.com/#management" );
    }

    public static String getChannelPlaylistUrl ( Context context ) {
        return withHostPrefix ( context, "https://channel-v2.ezcast.com/#playlist" );
    }

    public static String getChannelUrl ( Context context ) {
        return withHostPrefix ( context, "https://channel.ezcast.com" );
    }

    /**
     * The v2 result ends with '/' and the legacy one does not, so a path a caller appends gets a
     * different slash form depending on FeatureFlags.isV2Api.
     */
    public static String getChannelBaseUrl ( Context context ) {
        if(FeatureFlags.isV2Api()){
            return withHostPrefix(context, "https://channel-v2.ezcast.com/" );
        }else {
            return withHostPrefix ( context, "https://channel.ezcast.com" );
        }
    }

    public static String getKeepUrl ( Context context ) {
        return withHostPrefix ( context, "https://keep.ezcast.com" );
    }

    public static String getProfileUrl ( Context context ) {
        return withHostPrefix ( context, "https://auth.ezcast.com/v2/profile" );
    }

    /**
     * URL-encodes the name as UTF-8, so "Living Room" becomes "Living+Room". A null device gives
     * an empty name, and the catch yields an empty string only if the platform lacks UTF-8.
     */
    public static String getEncodedDeviceName ( DeviceInfo deviceInfo ) {
        try {
            return URLEncoder.encode ( getDeviceName ( deviceInfo ), "utf-8" );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The firmware check goes to the API host, not to the base web host from getBaseUrl.
     */
    public static String getFwOtaUrl ( Context context ) {
        return getApiBaseUrl ( context ) + "/api/firmware/check/info";
    }

    /**
     * Returns a fragment beginning with '&', ready to follow other parameters, or an empty string
     * when there is no device or no family parameter, so callers can append it unconditionally.
     */
    public static String getFamilyParam ( DeviceInfo deviceInfo) {
        if ( deviceInfo == null ) {
            return "";
        }
        String vfamily = deviceInfo.getParameter ( "family" );
        return vfamily != null ? "&family=" + vfamily : "";
    }

    /**
     * Non-pro builds get the shared web page with feature "help" and no extra parameters. Pro
     * builds get a fixed page with no query at all.
     */
    public static String getHelpUrl ( Context context, DeviceInfo deviceInfo ) {
        if ( !FeatureFlags.isPro() ) {
            return getBaseUrl(context) + "/webdefault.php?" + buildCommonParams(context, deviceInfo, "", "help");
        }
        return getBaseUrl( context ) + "/service/pro/qamessenger";
    }

    /**
     * Always built on the legacy channel host from getChannelUrl, whatever the v2 flag says.
     */
    public static String getHistoriesUrl ( Context context ) {
        return getChannelUrl(context) + "/api/v1/histories";
    }

    public static String getDeviceName ( DeviceInfo deviceInfo ) {
        if ( deviceInfo == null ) {
            return "";
        }
        return deviceInfo.getName();
    }

    public static String getInboxUrl ( Context context ) {
        return getWwwBaseUrl (context) + "/message/inbox";
    }

    /**
     * Like the other webdefault pages, this differs from its siblings only by the feature value
     * passed to buildCommonParams.
     */
    public static String getTvUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + "/webdefault.php?" + buildCommonParams ( context, deviceInfo, extraParams, "tv" );
    }

    public static String getLinkUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + "/webdefault.php?" + buildCommonParams ( context, deviceInfo, extraParams, "link" );
    }

    /**
     * The v2 flag selects the auth path. The logout URL below has no v2 variant.
     */
    public static String getLoginUrl ( Context context ) {
        if(FeatureFlags.isV2Api()){
            return withHostPrefix ( context, "https://auth.ezcast.com/v2/ezcast" );
        }else{
            return withHostPrefix(context, "https://auth.ezcast.com/oauth/ezcast" );
        }
    }

    public static String getLogoutUrl ( Context context ) {
        return withHostPrefix ( context, "https://auth.ezcast.com/oauth/ezcast_logout" );
    }

    public static String getMessageUrl ( Context context ) {
        return getApiBaseUrl ( context ) + "/api/message";
    }

    public static String getMirrorUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + "/msg/mira.php?" + buildCommonParams ( context, deviceInfo, extraParams, "ezmirror" );
    }

    /**
     * Builds a signed request. e is the current time in seconds plus 180, and c is the MD5 hex of
     * the fixed prefix, the secret string resource and e, joined by tabs. The e sent in the query
     * must be the very value hashed, which is why it is computed once. For a clock at 1000
     * seconds, e is 1180 and the hashed text is prefix, tab, secret, tab, "1180".
     */
    public static String getDeviceRegistrationUrl ( Context context ) {
        long currentTimeSeconds = DateUtils.currentTimeSeconds();
        long e = 180 + currentTimeSeconds;

        String md5Hash = EzCastUrls.md5Hex ( "ezcast" + "\t" +
                context.getResources ().getString ( R.string.ezcast_api_secret ) + "\t" +
                e);

        String apiBaseUrl = getApiBaseUrl(context);
        String apiKey = context.getResources ().getString ( R.string.ezcast_api_key );
        // Country and timezone come from the device defaults and are appended without URL
        // encoding.
        String country = Locale.getDefault().getCountry ();
        String tz = TimeZone.getDefault().getID ();
        String appId = getAppId ( context );

        return apiBaseUrl + "/api/mobile_device_registration?"+
                "k="+ apiKey +
                "&c="+ md5Hash +
                "&e="+ e +
                "&country_code=" + country +
                "&timezone=" + tz +
                "&os=android&app_id=" + appId;
    }

    /**
     * Uses its own script path but the same "comment" feature value as getCommentUrl.
     */
    public static String getCommentNoticeUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + "/upgrade/ezcast/appupgrade/cmmt_notice.php?" + buildCommonParams ( context, deviceInfo, extraParams, "comment" );
    }

    public static String getPageUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + FeatureFlags.getPagePath () + "?" + buildCommonParams ( context, deviceInfo, extraParams, "" );
    }

    public static String getAppId ( Context context ) {
        return context.getPackageName ();
    }

    /**
     * Follows the registration URL's scheme of key, tab-joined hash and now-plus-180 value. Both
     * expressions read the single currentTimeSeconds value, so the hashed number and the sent e
     * always agree.
     */
    public static String getProductPairingUrl ( Context context ) {
        long currentTimeSeconds = DateUtils.currentTimeSeconds();
        String md5Hash = EzCastUrls.md5Hex ( "ezcast" + "\t" + context.getResources ().getString ( R.string.ezcast_api_secret ) + "\t" + (180 + currentTimeSeconds) );

        String apiBaseUrl = EzCastUrls.getApiBaseUrl ( context );
        String apiKey = context.getResources ().getString ( R.string.ezcast_api_key );

        return apiBaseUrl + "/api/product_pairing" + "?" +
                "k=" + apiKey +
                "&c=" + md5Hash +
                "&e=" + (180 + currentTimeSeconds);
    }

    public static String getRadioUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + "/liveradio.php?" + buildCommonParams ( context, deviceInfo, extraParams, "radio" );
    }

    public static String getPortalUrl ( Context context ) {
        return getBaseUrl ( context ) + "/service/app/portal";
    }


    /**
     * Resolves the target type from the application context rather than the context passed in.
     */
    public static String getAppKind (Context context) {
        return BuildVariant.getTargetType(context.getApplicationContext());
    }

    public static String getShoppingUrl (Context context, DeviceInfo deviceInfo, String extraParams) {
        String baseUrl = getBaseUrl(context) + "/webdefault.php?" ;
        return baseUrl + buildCommonParams(context, deviceInfo, extraParams, "shopping");
    }

    public static String getBookmarkAddUrl ( Context context ) {
        return getCloudBaseUrl(context) + "/cloud/api/bookmark/add/";
    }

    // Inserts the configured stage-site prefix (followed by "-") right after the URL scheme.
    public static String withHostPrefix ( Context context, String url ) {
        StringBuilder newStringBuilder = new StringBuilder();
        newStringBuilder.append(url);
        String stageSite = EzCastPreferenceActivity.getStageSite(context);
        // The '-' is added only for a non-empty stage, so with no stage the URL is unchanged. With
        // stage "qa", host "api.x" becomes "qa-api.x".
        if (!stageSite.isEmpty()) {
            stageSite = stageSite + "-";
        }
        // indexOf finds the start of "://", and adding 3 places the insert just after it, at the
        // first character of the host.
        newStringBuilder.insert(url.indexOf("://") + 3, stageSite);
        return newStringBuilder.toString();
    }

    /**
     * Page names are appended without a leading slash, relying on the device base ending in '/'.
     * With no usable device the result is just the bare file name.
     */
    public static String getMainPageUrl ( DeviceInfo deviceInfo ) {
        return getDeviceBaseUrl( deviceInfo ) + "main.html";
    }

    public static String getAdverUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + "/adver.php?" + buildCommonParams ( context, deviceInfo, extraParams, "adver" );
    }

    public static String getRs232Url ( DeviceInfo deviceInfo ) {
        return getDeviceBaseUrl( deviceInfo ) + "rs232_ctrl.html";
    }

    public static String getUpdateUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + "/webdefault.php?" + buildCommonParams ( context, deviceInfo, extraParams, "update" );
    }

    public static String getAirDiskUrl ( DeviceInfo deviceInfo ) {
        return getDeviceBaseUrl ( deviceInfo ) + "airdisk.html";
    }


    /**
     * Every webdefault-style URL shares this query. It begins with '&' and is appended after '?'.
     * The device name and the full locale are URL-encoded; the country, app kind and device id are
     * not. The type slot carries either the mapped device type or the caller's extraParams. The
     * checksum is the MD5 hex of the device id followed by a tab and "bind", so it changes
     * whenever the device id does. The catch path yields null.
     */
    private static String buildCommonParams ( Context context, DeviceInfo deviceInfo, String extraParams, String feature ) {
        try {
            return "&ac=" + getEncodedDeviceName(deviceInfo) +
                    "&al=" + Locale.getDefault().getCountry() +
                    "&tt=" + EzCastUrls.getAppKind ( context ) +
                    "&da=" + EzCastUrls.getDeviceId(deviceInfo) +
                    "&aa=" + AppInfo.getAppType(context) +
                    "&av=" + BuildVariant.getVersionName(context) +
                    "&af=" + feature +
                    "&os=android" +
                    getTypeParam(deviceInfo, extraParams) +
                    getFamilyParam(deviceInfo ) +
                    "&app=" + EzCastUrls.getAppId ( context ) +
                    "&l=" + URLEncoder.encode ( Locale.getDefault ().toString (), "utf-8" ) +
                    "&checksum=" + EzCastUrls.md5Hex ( EzCastUrls.getDeviceId(deviceInfo) + "\tbind" );

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getWebSettingUrl ( DeviceInfo deviceInfo ) {
        return getDeviceBaseUrl( deviceInfo ) + "websetting.html";
    }

    public static String getAdbUrl ( Context context ) {
        return getBaseUrl ( context ) + "/adb.php";
    }

    public static String getCbvUrl ( DeviceInfo deviceInfo ) {
        return getDeviceBaseUrl( deviceInfo ) + "cbv.html";
    }

    public static String getDeviceBaseUrl ( DeviceInfo deviceInfo ) {

        if(deviceInfo == null || deviceInfo.getIpAddress() == null || deviceInfo.getIpAddress().getHostAddress() == null) {
            return "";
        }

        String remoteBaseUrl = "";
        if(deviceInfo instanceof RemoteDeviceInfo) {
            remoteBaseUrl = ((RemoteDeviceInfo)deviceInfo).getBaseUrl();
        }

        if (!remoteBaseUrl.isEmpty()) {
           return Uri.parse(remoteBaseUrl).toString() + "/";
        }

        String webroot = deviceInfo.getParameter("webroot");
        return webroot != null && !webroot.isEmpty() ? BuildVariant.getWebRootUrl(webroot) : "http://" + deviceInfo.getIpAddress().getHostAddress() + "/";

    }

    public static String getGdprUrl ( Context context ) {
        return getBaseUrl ( context ) + "/gdpr";
    }

    public static String getWebUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + "/webdefault.php?" + buildCommonParams ( context, deviceInfo, extraParams, "web" );
    }

    /**
     * With the v2 flag on, the plain announce path is used, otherwise the "/pro" path. Both pass
     * the package name as app_id.
     */
    public static String getAnnounceUrl ( Context context ) {
        if(FeatureFlags.isV2Api()){
            return getApiBaseUrl ( context ) + "/api/announce" + "?app_id=" + getAppId ( context );
        }
        return getApiBaseUrl ( context ) + "/api/announce/pro" + "?app_id=" + getAppId ( context );
    }

    public static String getLogUrl ( Context context ) {
        return getLogBaseUrl ( context ) + "/log/ezcastwire";
    }

    public static String getAppsUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + "/webdefault.php?" + buildCommonParams ( context, deviceInfo, extraParams, "apps" );
    }

    /**
     * Reads a flag from the private settings file, defaulting to false when it was never stored.
     */
    public static boolean isDebugMode ( Context context ) {
        return context.getSharedPreferences ( "EZCastSettings", Context.MODE_PRIVATE).getBoolean ( "ezcast_debug_mode", false );
    }

    public static String getApiBaseUrl ( Context context ) {
        return withHostPrefix ( context, "https://api.ezcast.com" );
    }

    public static String getCloudBaseUrl ( Context context ) {
        return withHostPrefix ( context, "https://cloud.ezcast.com" );
    }

    public static String getWwwBaseUrl ( Context context ) {
        return withHostPrefix ( context, "https://www.ezcast.com" );
    }

    private static String getLogBaseUrl ( Context context ) {
        return withHostPrefix ( context, "https://log.ezcast.com" );
    }

    /**
     * The base host is read at call time from a string resource and still gets the stage prefix
     * like the fixed hosts.
     */
    public static String getBaseUrl ( Context context ) {
        return withHostPrefix ( context, context.getResources ().getString ( R.string.base_ezcast_url ) );
    }

    public static String getCloudVideoUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + "/webdefault.php?" + buildCommonParams ( context, deviceInfo, extraParams, "cloudvideo" );
    }

    public static String getCommentUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + "/webdefault.php?" + buildCommonParams ( context, deviceInfo, extraParams, "comment" );
    }

    /**
     * Builds a shorter webdefault query in its own order. It has fixed os and af=web, then
     * country, encoded device name, app kind, app type, device id, the type slot and the package
     * name. There is no version, family, locale or checksum.
     */
    public static String getWebDefaultUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {

        return getBaseUrl ( context ) +
                "/webdefault.php?" +
                "&os=android" +
                "&af=web" +
                "&al=" + Locale.getDefault().getCountry() +
                "&ac=" + getEncodedDeviceName ( deviceInfo ) +
                "&tt=" + getAppKind ( context ) +
                "&aa=" + AppInfo.getAppType ( context ) +
                "&da=" + getDeviceId ( deviceInfo ) +
                getTypeParam( deviceInfo, extraParams ) +
                "&app=" + getAppId(context );
    }

    /**
     * Same as getWebDefaultUrl except that the country is always "US" instead of the device
     * default.
     */
    public static String getWebDefaultUrlUs ( Context context, DeviceInfo deviceInfo, String extraParams ) {


        return getBaseUrl ( context ) +
                "/webdefault.php?" +
                "&os=android" +
                "&af=web" +
                "&al=US"  +
                "&ac=" + getEncodedDeviceName ( deviceInfo ) +
                "&tt=" + getAppKind ( context ) +
                "&aa=" + AppInfo.getAppType ( context ) +
                "&da=" + getDeviceId ( deviceInfo ) +
                getTypeParam( deviceInfo, extraParams ) +
                "&app=" + getAppId(context);
    }

    /**
     * A null device gives an empty id. Otherwise the raw "deviceid" parameter is returned
     * unencoded, and buildCommonParams also hashes it for the checksum.
     */
    public static String getDeviceId ( DeviceInfo deviceInfo ) {
        if ( deviceInfo == null ) {
            return "";
        }
        return deviceInfo.getParameter( "deviceid" );
    }

    public static String getDlnaInfoUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + "/info.php?" + buildCommonParams ( context, deviceInfo, extraParams, "dlna" );
    }

    // Lower-case hex MD5 of the UTF-8 bytes; empty if the digest is unavailable.
    public static String md5Hex(String text) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        if (messageDigest == null) {
            return "";
        }
        // The 16-byte MD5 digest becomes 32 hex characters in the loop below.
        byte[] digest = messageDigest.digest();
        StringBuffer stringBuffer = new StringBuffer();
        for (byte b : digest)  {
            // Masking with 255 turns the signed byte into 0..255, so -1 becomes 255 and prints
            // "ff" rather than a sign-extended "ffffffff".
            int b2 = b & 255;
            // Values below 16 give a single hex digit and get a leading zero, so 10 prints "0a"
            // and every byte takes exactly two characters.
            if (Integer.toHexString(b2).length() == 1) {
                stringBuffer.append("0");
                stringBuffer.append(Integer.toHexString(b2));
            } else {
                stringBuffer.append(Integer.toHexString(b2));
            }
        }
        return stringBuffer.toString();
    }

    public static String getDeviceInfoUrl ( Context context ) {
        return withHostPrefix(context, "https://api.ezcast.com/v1/device/info");
    }


    /**
     * A device whose "type" parameter is a key of FlavorConfig.KEY_TO_TARGET yields "&type=" with
     * the mapped value, and the caller's extraParams are dropped. Otherwise extraParams is
     * returned verbatim, so it must already be a query fragment beginning with '&'; null becomes
     * empty.
     */
    public static String getTypeParam ( DeviceInfo deviceInfo, String extraParams ) {
        if(deviceInfo != null && deviceInfo.getParameter("type") != null &&  FlavorConfig.KEY_TO_TARGET.containsKey(deviceInfo.getParameter("type"))) {
            return  "&type=" + FlavorConfig.KEY_TO_TARGET.get(deviceInfo.getParameter("type"));
        }
        if ( extraParams == null ) {
            return "";
        }
        return extraParams;
    }

    public static String getUpdateJsUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {

        // A non-empty cached URL is returned as it is, ignoring the device and extraParams.
        String cachedUpdateJsUrl = AppStorage.getCachedUpdateJsUrl(context);
        if(!cachedUpdateJsUrl.isEmpty()){
            return cachedUpdateJsUrl;
        }
        // Without a cached URL, version comes from a string resource and the common parameters use
        // an empty feature value. Their leading '&' follows the version value directly.
        String apiBaseUrl = getBaseUrl(context);
        String version = context.getResources().getString(R.string.ezcast_js_version);
        String commonParams = buildCommonParams(context, deviceInfo, extraParams, "");
        return apiBaseUrl + "/view/updatejs.php?app_id=android&version=" + version + commonParams;
    }

    public static String getEzBoardUrl ( Context context, DeviceInfo deviceInfo, String extraParams ) {
        return getBaseUrl ( context ) + "/webdefault.php?" + buildCommonParams ( context, deviceInfo, extraParams, "ezboard" );

    }
}
