/*
 * Web-viewer plugin for cloud video that registers itself as info, URL, hint and category
 * provider. Because isReady returns true, connect adds the serverinfo flag, and "cloud_video"
 * becomes the category stored in a new fragment's arguments. resolve builds the cloud video URL;
 * when it is null or empty, the country-based URL is used.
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

public class CloudVideoService extends WebViewerService implements Capabilities, UrlResolver, Readyable, Named{
    private static final String TAG = CloudVideoService.class.toString();

    public CloudVideoService() {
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
        return ServiceBitmask.ServiceType.SERVICE_CLOUD_VIDEO.getServiceName();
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

    /**
     * Delegates to isStreaming, which returns false here, so this is false.
     */
    @Override
    public boolean isOnline() {
        return isStreaming();
    }

    @Override
    public boolean isWireless() {
      return true;
    }

    /**
     * Returning true makes connect put serverinfo=true into the fragment arguments.
     */
    @Override
    public boolean isReady() {
      return true;
    }

    /**
     * This is not "ezboard", so connect adds no ezboardinfo string for this service.
     */
    @Override
    public String getName() {
      return "cloud_video";
    }

    @Override
    public String resolve(Context c, DeviceInfo info, String protocol) {
        return EzCastUrls.getCloudVideoUrl(c, info, protocol);
    }
}
