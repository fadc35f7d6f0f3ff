/*
 * A web-viewer plugin for the radio page. The constructor registers this object as info, URL, hint
 * and category provider. It also answers Named with a fixed name and Readyable as always ready.
 * The other capability methods return constants.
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

public class RadioService extends WebViewerService implements Capabilities, UrlResolver, Readyable,Named {

    /**
     * The tag is "class " plus the qualified name, from Class.toString.
     */
    private static final String TAG = RadioService.class.toString();

    public RadioService() {
        setInfoProvider(this);
        setUrlProvider(this);
        setHintProvider(this);
        // Hint and category providers are registered here, where several sibling services register
        // comment or flag providers instead.
        setCategoryProvider(this);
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
        // Unlike most sibling services, all three arguments are forwarded to the URL builder.
        return EzCastUrls.getRadioUrl(ctx, info, url);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_RADIO.getServiceName();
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
        // A fixed identifier; it does not come from getPluginName.
        return "radio";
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
        // Always ready.
        return true;
    }

    @Override
    public boolean isWireless() {
        return true;
    }
}
