/*
 * A web-viewer plugin for the device's web setting page. The constructor registers this object as
 * info, URL, comment and flag provider. Unlike its siblings, isOnline answers true directly
 * instead of following isStreaming. Other capability answers and the empty sketch callbacks are
 * fixed.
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

public class AirSetupService extends WebViewerService implements Capabilities, UrlResolver, SketchFragment.SketchVisibilityListener, Connectable {
    /**
     * The tag is "class " plus the qualified name, from Class.toString.
     */
    private static final String TAG = AirSetupService.class.toString();

    public AirSetupService() {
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
        // Returns true unconditionally, independent of isStreaming, which returns false.
        return true;
    }

    @Override
    public String resolve(Context ctx, DeviceInfo info, String url) {
        // Only the DeviceInfo shapes the URL; ctx and url are unused.
        return EzCastUrls.getWebSettingUrl(info);
    }

    @Override
    public boolean requiresAuth() {
        return true;
    }

    @Override
    public boolean supportsRemote() {
        return true;
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_AIR_SETUP.getServiceName();
    }

    @Override
    public boolean isSupported() {
        return true;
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
        // Seeking is reported as supported, while mirroring, activity and retry are not.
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
    public boolean isWireless() {
        return false;
    }

    /**
     * Sketch visibility changes are accepted but ignored.
     */
    @Override
    public void onSketchHidden() {
    }

    @Override
    public void onSketchShown(SketchView sketchView) {
    }

    @Override
    public boolean isConnected() {
        // Always reports not connected, even though isOnline is true.
        return false;
    }
}
