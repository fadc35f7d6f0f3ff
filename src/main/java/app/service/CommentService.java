/*
 * Web-viewer plugin for the comment page that registers itself as info, URL, hint and comment
 * provider, but not as category provider. Its sketch callbacks do nothing, yet registering them
 * makes this class the fragment's visibility listener. resolve builds the comment URL from
 * context, device and protocol.
 */
package app.service;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.activity.SketchFragment;
import com.teltetix.ezdisplay.view.SketchView;

import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.Named;
import app.host.Readyable;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;

public class CommentService extends WebViewerService implements Capabilities, UrlResolver, Readyable, Named, SketchFragment.SketchVisibilityListener {
    private static final String TAG = CommentService.class.toString();

    public CommentService() {
        super();
        setInfoProvider(this);
        setUrlProvider(this);
        setHintProvider(this);
        // There is no setCategoryProvider call, so WebViewerService does not consult getName: no
        // category argument is added and the ezboard check sees null.
        setCommentProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_COMMENT.getServiceName();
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

    /**
     * Delegates to isStreaming, so it returns false.
     */
    @Override
    public boolean isOnline() {
        return isStreaming();
    }

    @Override
    public boolean isWireless() {
      return false;
    }

    /**
     * Returns false, so although this class is the hint provider, connect adds no serverinfo flag.
     */
    @Override
    public boolean isReady() {
      return false;
    }

    @Override
    public boolean isSketchEnabled() {
      return false;
    }

    @Override
    public String getName() {
      return "comment";
    }

    /**
     * The empty bodies mean sketch show and hide events have no effect in this service.
     */
    @Override
    public void onSketchHidden() {

    }

    @Override
    public void onSketchShown(SketchView issuer) {

    }

    @Override
    public String resolve(Context c, DeviceInfo info, String protocol) {
        return EzCastUrls.getCommentUrl(c, info, protocol);
    }
}
