/*
 * A web-viewer plugin that opens the device's RS232 page URL. Only info and URL providers are
 * registered in the constructor. The capability methods return fixed values, with isOnline tied to
 * isStreaming, which returns false.
 */
package app.service;

import android.content.Context;

import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;

import com.teltetix.androidkit.ezcast.DeviceInfo;

public class AirControlService extends WebViewerService implements Capabilities, UrlResolver {
    /**
     * The tag is Class.toString output, "class " plus the qualified name, and is what
     * getFragmentTag returns.
     */
    private static final String TAG = AirControlService.class.toString();

    public AirControlService() {
        setInfoProvider(this);
        setUrlProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isOnline() {
        return isStreaming();
    }

    @Override
    public String resolve(Context ctx, DeviceInfo info, String url) {
        // ctx and url are unused; the address depends only on the DeviceInfo argument.
        return EzCastUrls.getRs232Url(info);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_AIR_CONTROL.getServiceName();
    }

    @Override
    public boolean isSupported() {
        return true;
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
        // This plugin reports itself as idle and locked, and as supported, but not as pausable or
        // seekable.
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

    @Override
    public boolean isWireless() {
        return false;
    }
}
