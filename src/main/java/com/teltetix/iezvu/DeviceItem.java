package com.teltetix.iezvu;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * The DLNA app list's helpers (DLNASupportListDialogFragment): its saved values (a preferences
 * file named by the key, holding the value under that key), the installed apps, and fetching an
 * instruction link through the receiver.
 */
public class DeviceItem {
    public static String getPreference(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /** file names the preferences file; empty means the key's own file. */
    public static void setPreference(Context context, String value, String key, String file) {
        String name = file == null || file.isEmpty() ? key : file;
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static List<ApplicationInfo> getInstalledApplications(PackageManager packageManager) {
        return packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
    }

    /** Opens the URL through the receiver ("host[:port]") as its HTTP proxy, or directly without one. */
    public static InputStream openStream(URL url, String server) throws IOException {
        URLConnection conn;
        if (server == null || server.isEmpty()) {
            conn = url.openConnection();
        } else {
            if (server.contains("://")) server = new URL(server).getAuthority(); // the receiver's base URL (EzCastUrls.getDeviceBaseUrl)
            int colon = server.lastIndexOf(':');
            String host = colon > 0 ? server.substring(0, colon) : server;
            int port = colon > 0 ? Integer.parseInt(server.substring(colon + 1)) : 80;
            conn = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
        }
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        return conn.getInputStream();
    }

    /** Reads the stream to its end and closes it. */
    public static void consume(InputStream in) throws IOException {
        try {
            byte[] buf = new byte[8192];
            while (in.read(buf) >= 0) {
                // drained
            }
        } finally {
            in.close();
        }
    }
}
