/*
 * A web-viewer plugin whose page comes from EzCastUrls.getCbvUrl for the device. Only info and URL
 * providers are registered in the constructor. The remaining overrides answer with constants, and
 * isOnline mirrors isStreaming, which returns false.
 */
package app.service;

import android.content.Context;

import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;

import com.teltetix.androidkit.ezcast.DeviceInfo;

public class AirViewService extends WebViewerService implements Capabilities, UrlResolver {
    /**
     * The tag is Class.toString output, "class " plus the qualified name.
     */
    private static final String TAG = AirViewService.class.toString();

    public AirViewService() {
        setInfoProvider(this);
        setUrlProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isOnline() {
        // Always false in practice, because isStreaming returns false.
        return isStreaming();
    }

    @Override
    public String resolve(Context ctx, DeviceInfo info, String url) {
        // The context and url arguments play no part in the result.
        return EzCastUrls.getCbvUrl(info);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_AIR_VIEW.getServiceName();
    }

    @Override
    public boolean requiresAuth() {
        // requiresAuth and supportsRemote both answer true for this plugin.
        return true;
    }

    @Override
    public boolean supportsRemote() {
        return true;
    }

    @Override
    public boolean isSupported() {
        // Reported as unsupported, while mirroring, activity and retry are reported as available.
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
        return false;
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return false;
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

    @Override
    public boolean isWireless() {
        return false;
    }
}
