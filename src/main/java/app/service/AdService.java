/*
 * Web-viewer plugin that registers itself as info, URL, comment and flag provider, so
 * WebViewerService hands its fixed capability answers, its no-op sketch callbacks and its
 * not-connected flag to the WebViewerFragment. Its resolver returns the portal URL, and the four
 * ad subclasses inherit all of this, overriding only tag and plugin name.
 */
package app.service;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.view.SketchView;

import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.Connectable;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;

public class AdService extends WebViewerService implements Capabilities, UrlResolver, SketchFragment.SketchVisibilityListener, Connectable {
    private static final String TAG = AdService.class.toString();

    /**
     * Registering before connect matters because WebViewerService skips any delegate left null.
     */
    public AdService() {
        super();
        setInfoProvider(this);
        setUrlProvider(this);
        setCommentProvider(this);
        setFlagProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    /**
     * Returns the same name as AdAutoplayService, so the base class and that subclass report the
     * same plugin.
     */
    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_AD_AUTOPLAY.getServiceName();
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean canMirror() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isIdle() {
        return true;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public boolean canSeek() {
        return true;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public boolean isWireless() {
        return true;
    }

    @Override
    public boolean isSketchEnabled() {
        return false;
    }

    /**
     * The bodies are empty, but registering this class still makes it the fragment's visibility
     * listener.
     */
    @Override
    public void onSketchHidden() {

    }

    @Override
    public void onSketchShown(SketchView issuer) {

    }

    @Override
    public boolean isConnected() {
        return false;
    }

    /**
     * Device and protocol are ignored. getDefaultUrl uses this portal URL unless it is null or
     * empty, in which case it falls back to the country-based URL.
     */
    @Override
    public String resolve(Context c, DeviceInfo info, String protocol) {
        return EzCastUrls.getPortalUrl(c);
    }
}
