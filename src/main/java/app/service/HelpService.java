/*
 * Describes the help page as a WebViewerService plugin that is its own info and URL provider.
 * resolve builds the address from the context and the device info, and the other overrides return
 * fixed flags.
 */
package app.service;

import android.content.Context;

import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;
import com.teltetix.androidkit.ezcast.DeviceInfo;

public class HelpService extends WebViewerService implements Capabilities, UrlResolver {
    private String tag = HelpService.class.toString();

    public HelpService() {
        super();

        // Only the info and URL roles are filled; no hint or category provider is set.
        setInfoProvider(this);
        setUrlProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return tag;
    }

    @Override
    public boolean isOnline() {
        // False, because isStreaming is fixed to false here.
        return isStreaming();
    }

    @Override
    public String resolve(Context context, DeviceInfo deviceInfo, String option) {
        // The option argument is ignored; only the context and the device shape the address.
        return EzCastUrls.getHelpUrl(context, deviceInfo);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_HELP.getServiceName();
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
        // Reports not idle while isActive reports true.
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
