package com.teltetix.iezvu;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.config.AppConfig;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the main screens: app name and version, values kept under a key (BuildVariant's store), a guard
 * against double taps, URLs, the control channel's message cipher and how a receiver is reached.
 */
public class AppUtils {

    private static long lastAllowed;

    // app
    public static String getAppVersion(Context context) {
        return BuildVariant.getVersionName(context);
    }

    public static String getAppName(Context context) {
        return AppConfig.get().getAppName();
    }

    public static String getAppTag(Context context) {
        return getAppName(context) + "-" + getAppVersion(context);
    }

    /** The store the app was distributed through (manifest meta-data "channel"), or "". */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object channel = meta != null ? meta.get("channel") : null;
            return channel != null ? channel.toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The "Google services unavailable" dialog offers to try again. */
    public static boolean isGoogleServiceRetryable() {
        return true;
    }

    // kept values
    public static String getString(Context context, String key, String owner) {
        return BuildVariant.getString(context, key, owner);
    }

    public static void putString(Context context, String value, String key, String owner) {
        BuildVariant.putString(context, value, key, owner);
    }

    // taps
    /** True when at least intervalMillis passed since the last tap that was let through (then this one is). */
    public static synchronized boolean isClickAllowed(int intervalMillis) {
        long now = SystemClock.elapsedRealtime();
        if (lastAllowed != 0 && now - lastAllowed < intervalMillis) {
            return false;
        }
        lastAllowed = now;
        return true;
    }

    public static boolean isAllowed(int intervalMillis) {
        return isClickAllowed(intervalMillis);
    }

    public static boolean isReadyWithin(int intervalMillis) {
        return isClickAllowed(intervalMillis);
    }

    // URLs
    /** A base URL with a scheme and a trailing "/". */
    public static String normalizeUrl(String url) {
        String u = url.trim();
        if (!u.contains("://")) u = "http://" + u;
        return u.endsWith("/") ? u : u + "/";
    }

    /** An install link as given in a page's query: decoded once when it comes percent-encoded. */
    public static String resolveInstallLink(String link) {
        try {
            return link.contains("%") ? URLDecoder.decode(link, "UTF-8") : link;
        } catch (Exception e) {
            return link;
        }
    }

    public static String toDownloadUrl(String url) {
        return resolveInstallLink(url).trim();
    }

    // the control channel's cipher
    /**
     * Encrypts text with the given transformation (AES/CBC/PKCS5Padding): the key is the MD5 of the key
     * string, the IV 16 zero bytes, the result Base64 without line breaks.
     */
    public static String encrypt(String text, String key, String transformation) {
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, transformation);
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** The reverse of encrypt; "" when the text was not made with that key. */
    public static String decrypt(String text, String key, String transformation) {
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, transformation);
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String key, String transformation) throws Exception {
        byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    // Wi-Fi and receivers
    public static String getWifiSsid(Context context) {
        return BuildVariant.getWifiSsid(context);
    }

    /** The phone is on the receiver's own access point: the receiver is the Wi-Fi's gateway. */
    public static boolean isDirectConnection(DeviceInfo deviceInfo) {
        InetAddress address = deviceInfo == null ? null : deviceInfo.getIpAddress();
        if (address == null || address.getAddress().length != 4) return false;
        WifiManager wm = (WifiManager) Application.getAppContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wm != null ? wm.getDhcpInfo() : null;
        if (dhcp == null || dhcp.gateway == 0) return false;
        byte[] a = address.getAddress();
        int ip = (a[0] & 0xff) | (a[1] & 0xff) << 8 | (a[2] & 0xff) << 16 | (a[3] & 0xff) << 24;
        return ip == dhcp.gateway;
    }

    /** A receiver reached on its own access point has no router yet: its Wi-Fi is to be set up. */
    public static boolean requiresWifiSetup(DeviceInfo deviceInfo) {
        return isDirectConnection(deviceInfo);
    }
}
