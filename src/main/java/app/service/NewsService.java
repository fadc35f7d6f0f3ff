/*
 * A web-viewer plugin that opens the account inbox page with the phone's token in the query
 * string. The constructor registers this object as info, URL, comment and options provider. It
 * also answers the AllowanceCheck with a fixed false, and its sketch callbacks do nothing.
 */
package app.service;

import android.content.Context;

import app.common.AccountStore;
import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.view.SketchView;

public class NewsService extends WebViewerService implements Capabilities, UrlResolver, SketchFragment.SketchVisibilityListener, AllowanceCheck {
    /**
     * The tag is "class " plus the qualified name, from Class.toString.
     */
    private static final String TAG = NewsService.class.toString();

    public NewsService() {
        setInfoProvider(this);
        setUrlProvider(this);
        setCommentProvider(this);
        setOptionsProvider(this);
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
        // Builds inboxUrl + "?device_token=" + token, concatenating the token string directly.
        // DeviceInfo and url are ignored, so the page depends only on the context.
        return EzCastUrls.getInboxUrl(ctx) + "?device_token=" + AccountStore.getMobileToken(ctx);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_NOTIFICATION_NEWS.getServiceName();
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
        // Reported as inactive, unlike the media-style viewers.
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
     * Both sketch callbacks are empty.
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
    public boolean isAllowed() {
        // The AllowanceCheck answer is fixed at false.
        return false;
    }
}
