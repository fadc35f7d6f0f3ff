package app.host;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;

/**
 * Resolves a URL or app id for the given device.
 */
public interface UrlResolver {
    String resolve(Context context, DeviceInfo deviceInfo, String urlOrAppId);
}
