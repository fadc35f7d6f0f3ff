/*
 * A web-viewer plugin whose page is the device's main page URL. The constructor registers this
 * object as its own info, URL, comment and flag provider, and the overrides answer with fixed
 * values. isOnline follows isStreaming, which returns false.
 */
package app.service;

import android.content.Context;

import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.Connectable;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.view.SketchView;

public class AdvancedService extends WebViewerService implements Capabilities, UrlResolver, SketchFragment.SketchVisibilityListener, Connectable {
    /**
     * Class.toString gives "class " followed by the fully qualified name, and that string is what
     * getFragmentTag returns.
     */
    private static final String TAG = AdvancedService.class.toString();

    public AdvancedService() {
        setInfoProvider(this);
        setUrlProvider(this);
        setCommentProvider(this);
        setFlagProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isOnline() {
        // Delegates rather than returning a constant, so a change to isStreaming changes this
        // answer too.
        return isStreaming();
    }

    @Override
    public String resolve(Context ctx, DeviceInfo info, String url) {
        // The context and the incoming url are ignored; only the DeviceInfo selects the address.
        return EzCastUrls.getMainPageUrl(info);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_ADVANCED.getServiceName();
    }

    @Override
    public boolean requiresAuth() {
        return true;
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
        return false;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isSketchEnabled() {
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

    /**
     * Both sketch callbacks have empty bodies, so showing or hiding the sketch view triggers
     * nothing here.
     */
    @Override
    public void onSketchHidden() {
    }

    @Override
    public void onSketchShown(SketchView sketchView) {
    }

    @Override
    public boolean supportsRemote() {
        return true;
    }

    @Override
    public boolean isConnected() {
        // Reports not connected in every case, while isSupported is also false.
        return false;
    }
}
