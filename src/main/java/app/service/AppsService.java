/*
 * Web-viewer plugin for the apps page that registers itself only as info and URL provider, so no
 * hint, category, comment, flag or options delegate reaches the fragment. Its capability answers
 * are fixed constants, and resolve builds the apps URL from context, device and protocol.
 */
package app.service;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;

import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;

public class AppsService extends WebViewerService implements Capabilities, UrlResolver {
    private static final String TAG = AppsService.class.toString();

    public AppsService() {
        super();
        setInfoProvider(this);
        setUrlProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_APPS.getServiceName();
    }

    @Override
    public boolean isSupported() {
      return false;
    }

    @Override
    public boolean canMirror() {
      return true;
    }

    @Override
    public boolean isActive() {
      return true;
    }

    @Override
    public boolean isIdle() {
        return true;
    }

    @Override
    public boolean canPause() {
      return false;
    }

    @Override
    public boolean isLocked() {
      return true;
    }

    @Override
    public boolean canSeek() {
      return false;
    }

    @Override
    public boolean isRetryable() {
      return true;
    }

    @Override
    public boolean isStreaming() {
      return false;
    }

    /**
     * Follows isStreaming, so it reports false as long as isStreaming does.
     */
    @Override
    public boolean isOnline() {
        return isStreaming();
    }

    @Override
    public boolean isWireless() {
      return false;
    }

    /**
     * If this returns null or an empty string, WebViewerService falls back to the country-based
     * default URL.
     */
    @Override
    public String resolve(Context c, DeviceInfo info, String protocol) {
        return EzCastUrls.getAppsUrl(c, info, protocol);
    }
}
