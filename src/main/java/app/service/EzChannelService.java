/*
 * Describes the channel web page as a WebViewerService plugin that serves as its own info, URL,
 * hint, category and comment provider. resolve returns the channel base address from the context
 * alone, and the other overrides report fixed flags. The plugin also implements the sketch
 * visibility callbacks and turns sketching off through isSketchEnabled.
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
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.view.SketchView;

public class EzChannelService extends WebViewerService implements Capabilities, UrlResolver, Readyable, Named, SketchFragment.SketchVisibilityListener {
    private final static String TAG = EzChannelService.class.toString();

    public EzChannelService() {
        super();

        // Five provider roles are filled here: hint and comment providers are added to the info,
        // URL and category ones.
        setInfoProvider(this);
        setUrlProvider(this);
        setHintProvider(this);
        setCategoryProvider(this);
        setCommentProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public boolean isOnline() {
        // Reports false because isStreaming below is fixed to false.
        return isStreaming();
    }

    @Override
    public String resolve(Context context, DeviceInfo deviceInfo, String option) {
        // The device info and option are ignored, so every device gets the same base address.
        return EzCastUrls.getChannelBaseUrl(context);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_EZCHANNEL.getServiceName();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean canMirror() {
        return false;
    }

    // Sketch visibility changes need no handling here.
    @Override
    public void onSketchShown(SketchView sketchView) {}

    @Override
    public void onSketchHidden() {}

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public String getName() {
        return "ezchannel";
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
    public boolean isSketchEnabled() {
        // Sketching stays off for this plugin, which is why the visibility callbacks above can
        // stay empty.
        return false;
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
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isWireless() {
        return true;
    }
}
