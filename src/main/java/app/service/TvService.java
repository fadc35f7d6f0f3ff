/*
 * Describes the TV web page as a WebViewerService plugin that is its own info, URL, hint and
 * category provider. resolve builds the address from the context, device and option, and getName
 * reports "tv". The other overrides return fixed flags, with readiness and wireless both true.
 */
package app.service;

import android.content.Context;

import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.Named;
import app.host.Readyable;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;
import com.teltetix.androidkit.ezcast.DeviceInfo;

public class TvService extends WebViewerService implements Capabilities, UrlResolver, Readyable, Named {
    private final static String TAG = TvService.class.toString();

    public TvService() {
        super();

        // Four roles are filled; unlike the channel plugin, no comment provider is set.
        setInfoProvider(this);
        setUrlProvider(this);
        setHintProvider(this);
        setCategoryProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isOnline() {
        // False here, since isStreaming returns false.
        return isStreaming();
    }

    @Override
    public String resolve(Context context, DeviceInfo deviceInfo, String option) {
        // Unlike the channel plugin, both the device info and the option reach the URL builder.
        return EzCastUrls.getTvUrl(context, deviceInfo, option);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_TV.getServiceName();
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
    public String getName() {
        // The fixed name exposed through the Named interface for this plugin.
        return "tv";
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
        return false;
    }

    @Override
    public boolean canSeek() {
        return true;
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
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isWireless() {
        return true;
    }
}
