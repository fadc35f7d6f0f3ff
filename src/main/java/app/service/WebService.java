/*
 * Web-viewer plugin for general browsing, registered as info, URL, hint and category provider. Of
 * the services here, it is the only one whose isStreaming returns true, so isOnline is true as
 * well. isReady adds serverinfo, "web" becomes the category, and resolve builds the web URL.
 */
package app.service;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;

import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.Named;
import app.host.Readyable;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;

public class WebService extends WebViewerService implements Capabilities, UrlResolver, Readyable, Named{
    private static final String TAG = WebService.class.toString();

    public WebService() {
        super();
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
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_WEB.getServiceName();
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
      return true;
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
      return true;
    }

    /**
     * Follows isStreaming, so this is true here.
     */
    @Override
    public boolean isOnline() {
        return isStreaming();
    }

    @Override
    public boolean isWireless() {
      return true;
    }

    @Override
    public boolean isReady() {
      return true;
    }

    @Override
    public String getName() {
      return "web";
    }

    /**
     * If this returns null or an empty string, getDefaultUrl falls back to getUrlForCountry with
     * the default locale's country.
     */
    @Override
    public String resolve(Context c, DeviceInfo info, String protocol) {
        return EzCastUrls.getWebUrl(c, info, protocol);
    }
}
