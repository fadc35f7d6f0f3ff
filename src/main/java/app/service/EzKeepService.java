/*
 * Describes the keep web page as a WebViewerService plugin registered only as its own info and URL
 * provider. resolve takes the address from the context alone. The other overrides return fixed
 * flags, with isSupported false while isActive is true.
 */
package app.service;

import android.content.Context;

import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;
import com.teltetix.androidkit.ezcast.DeviceInfo;

public class EzKeepService extends WebViewerService implements Capabilities, UrlResolver {
    private final static String TAG = EzKeepService.class.toString();

    public EzKeepService() {
        super();

        // Only two provider roles are set; no hint or category provider is registered here.
        setInfoProvider(this);
        setUrlProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isOnline() {
        // Always false, since isStreaming below returns false.
        return isStreaming();
    }

    @Override
    public String resolve(Context context, DeviceInfo deviceInfo, String option) {
        // Device info and option are not used; the address depends only on the context.
        return EzCastUrls.getKeepUrl(context);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_EZKEEP.getServiceName();
    }

    @Override
    public boolean supportsRemote() {
        return true;
    }

    @Override
    public boolean requiresAuth() {
        return true;
    }

    @Override
    public boolean isSupported() {
        // Reports unsupported even though remote use and authentication are both declared above.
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

    @Override
    public boolean isWireless() {
        return false;
    }
}
