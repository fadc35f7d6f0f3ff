/*
 * A web-viewer plugin for the AirDisk page, registered as its own info and URL provider. The
 * address comes from the device info held by the MediaPlayerManager singleton, not from the
 * resolve arguments. The flag methods return constants, including wireless and pausable as true.
 */
package app.service;

import android.content.Context;

import app.common.EzCastUrls;
import app.control.MediaPlayerManager;
import app.host.Capabilities;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;

import com.teltetix.androidkit.ezcast.DeviceInfo;

public class AirDiskService extends WebViewerService implements Capabilities, UrlResolver {
    /**
     * The tag is Class.toString output, "class " plus the qualified name.
     */
    private static final String TAG = AirDiskService.class.toString();

    public AirDiskService() {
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
        // The info parameter is ignored. The URL is built from MediaPlayerManager's current
        // DeviceInfo, so resolve reflects whatever device that shared instance holds when called.
        return EzCastUrls.getAirDiskUrl(MediaPlayerManager.getInstance().getDeviceInfo());
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_AIR_DISK.getServiceName();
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
        return false;
    }

    @Override
    public boolean canPause() {
        // Pausing is reported as possible here, while seeking is not.
        return true;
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
        // Wireless is true, yet isOnline stays false through isStreaming.
        return true;
    }
}
