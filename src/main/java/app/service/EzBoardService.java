/*
 * Describes the board web page as a WebViewerService plugin. The constructor registers the
 * instance as its own info, URL and category provider. resolve builds the page address from the
 * context, device and option, and the remaining overrides report fixed capability flags.
 * isWireless is the only flag that reads outside state.
 */
package app.service;

import android.content.Context;

import app.common.AppSettings;
import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.Named;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;
import com.teltetix.androidkit.ezcast.DeviceInfo;

public class EzBoardService extends WebViewerService implements Capabilities, UrlResolver, Named {
    private final static String TAG = EzBoardService.class.toString();

    public EzBoardService() {
        super();

        // The same instance fills all three provider roles, so the overrides below answer for each
        // of them.
        setInfoProvider(this);
        setUrlProvider(this);
        setCategoryProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isOnline() {
        // isStreaming returns false here, so this reports false.
        return isStreaming();
    }

    @Override
    public String resolve(Context context, DeviceInfo deviceInfo, String option) {
        return EzCastUrls.getEzBoardUrl(context, deviceInfo, option);
    }

    @Override
    public boolean isWireless() {
        // True only when the app settings name is exactly "host"; the comparison is
        // case-sensitive.
        return AppSettings.getName().equals("host");
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_EZBOARD.getServiceName();
    }

    @Override
    public boolean supportsRemote() {
        return false;
    }

    @Override
    public boolean requiresAuth() {
        return true;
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
        return false;
    }

    @Override
    public String getName() {
        return "ezboard";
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
}
