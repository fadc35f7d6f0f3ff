/*
 * Static helpers that report app, locale and platform details and describe a cast device as JSON.
 * buildDeviceJson combines getDeviceId, getDeviceName, getDeviceType and getChecksum into one
 * object, and getChecksum itself relies on getDeviceId. None of them keep state. Their results
 * come from the Context, the default Locale, build info or the DeviceInfo passed in.
 */
package com.teltetix.ezdisplay.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.pigeon.device.PigeonDeviceTypes;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns null when the package lookup fails, so callers must handle a missing version.
     */
    public static String getAppVersionName(Context context) {
        String version = null;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("AppUtils", "Failed to get app version");
        }
        return version;
    }

    public static String getProtocolVersion(Context context) {
        return context.getResources().getString(R.string.protocol_version);
    }

    public static String getPreferredStorage(Context context) {
        return context.getResources().getString(R.string.preferred_storage);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getDeviceToken() {
        Log.e("AppUtils", "getDeviceToken Not implemented yet!");
        return null;
    }

    /**
     * Falls back to US only when the default locale reports a null country.
     */
    public static String getCountry2() {
        String country = "US";
        if (Locale.getDefault().getCountry() != null) {
            country = Locale.getDefault().getCountry();
        }

        return country;
    }

    /**
     * Joins language and country with a hyphen: en and US give en-US. An empty country leaves a
     * trailing hyphen.
     */
    public static String getLocaleTag() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() +"-"+locale.getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceId(DeviceInfo deviceInfo){
        // A null device gives null rather than an exception.
        if(deviceInfo == null) return null;
        return deviceInfo.getParameter("deviceid");
    }

    public static String getDeviceName(DeviceInfo deviceInfo){
        // Prefers the device's own name and then its name parameter. A null device yields an empty
        // string.
        String deviceName = "";
        if(deviceInfo != null){
            if(deviceInfo.getName() != null) deviceName = deviceInfo.getName();
            else deviceName = deviceInfo.getParameter("name");
        }
        return deviceName;
    }

    /**
     * Computes the MD5 of the device id followed by a tab and the word bind, written as lowercase
     * hex. Returns null when there is no non-empty id or the digest algorithm is unavailable.
     */
    public static String getChecksum(DeviceInfo deviceInfo){
        String checksum = null;
        if(deviceInfo != null && getDeviceId(deviceInfo) != null && getDeviceId(deviceInfo).length()>0){
            String bindString = getDeviceId(deviceInfo) + "\tbind";
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
                md.reset();
                md.update(bindString.getBytes("UTF-8"));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if(md!=null){
                byte[] bytes = md.digest();

                // convert the byte to hex format
                StringBuffer sb = new StringBuffer();
                for (int i=0; i<bytes.length; i++){
                    // Bytes below 0x10 get a leading zero, so 0x0A becomes 0a and the 16-byte
                    // digest always gives 32 characters.
                    if(Integer.toHexString(0xFF & bytes[i]).length() == 1){
                        sb.append("0");
                        sb.append(Integer.toHexString(0xFF & bytes[i]));
                    } else {
                        sb.append(Integer.toHexString(0xFF & bytes[i]));
                    }
                }
                checksum = sb.toString();
            }

        } else{
            Log.e("AppUtils", "Get Checksum Error! Cannot get device id!!");
        }
        return checksum;
    }

    /**
     * A null device gives an empty object; otherwise all four keys are put. A null id or checksum
     * passed to JSONObject.put removes that key instead of storing it.
     */
    public static JSONObject buildDeviceJson(DeviceInfo deviceInfo) throws JSONException {
        JSONObject jObject = new JSONObject();

        if(deviceInfo!=null){
            String deviceId = getDeviceId(deviceInfo);
            String checksum = getChecksum(deviceInfo);
            String deviceName = getDeviceName(deviceInfo);

            String deviceType = getDeviceType(deviceInfo);

            jObject.put("id", deviceId);
            jObject.put("type", deviceType);
            jObject.put("name", deviceName);
            jObject.put("checksum", checksum);
        }

        return jObject;
    }

    /**
     * Matches on the concrete DeviceInfo class. Pigeon devices take their name from
     * PigeonDeviceTypes, and any other class, or null, is reported as unknown.
     */
    public static String getDeviceType(DeviceInfo deviceInfo){
        String type = "unknown";
        if(deviceInfo instanceof PigeonDeviceInfo){
            type = PigeonDeviceTypes.getTypeName((PigeonDeviceInfo)deviceInfo);
        } else if(deviceInfo instanceof AirPlayDeviceInfo){
            type = "airplay";
        } else if(deviceInfo instanceof AndroidRxInfo){
            type = "ezscreen";
        } else if(deviceInfo instanceof GoogleCastDeviceInfo){
            type = "chromecast";
        }

        return type;
    }

    public static String getPlatform(){
        return "android";
    }

}
