/*
 * Web-viewer plugin for the update page that registers itself as info, URL and category provider
 * but not as hint provider, so connect does not add the serverinfo flag. "update" is the category
 * stored in a newly created fragment's arguments, and resolve builds the update URL.
 */
package app.service;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;

import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.Named;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;

public class UpdateService extends WebViewerService implements Capabilities, UrlResolver, Named {
    private static final String TAG = UpdateService.class.toString();

    public UpdateService() {
        super();
        setInfoProvider(this);
        setUrlProvider(this);
        // The category provider lets getName reach showWebViewer; with no hint provider set, the
        // Readyable check in connect sees null.
        setCategoryProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_UPDATE.getServiceName();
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
      return false;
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

    /**
     * Delegates to isStreaming, which is false, so this reports false.
     */
    @Override
    public boolean isOnline() {
      return isStreaming();
    }

    @Override
    public boolean isWireless() {
      return false;
    }

    @Override
    public String getName() {
      return "update";
    }

    @Override
    public String resolve(Context c, DeviceInfo info, String protocol) {
        return EzCastUrls.getUpdateUrl(c, info, protocol);
    }
}
