package app.service;

import android.content.Context;

import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.Named;
import app.host.Readyable;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;
import com.teltetix.androidkit.ezcast.DeviceInfo;

public class TvService extends WebViewerService implements Capabilities, UrlResolver, Readyable, Named {
    private final static String TAG = TvService.class.toString();

    public TvService() {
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
    public boolean isOnline() {
        return isStreaming();
    }

    @Override
    public String resolve(Context context, DeviceInfo deviceInfo, String option) {
        return EzCastUrls.getTvUrl(context, deviceInfo, option);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_TV.getServiceName();
    }

    @Override
    public boolean showsCastButton() {
        return true;
    }

    @Override
    public boolean showsBackButton() {
        return true;
    }

    @Override
    public boolean showsCloseButton() {
        return true;
    }

    @Override
    public String getCategory() {
        return "tv";
    }

    @Override
    public boolean showsRefreshButton() {
        return true;
    }

    @Override
    public boolean showsShareButton() {
        return false;
    }

    @Override
    public boolean supportsZoom() {
        return false;
    }

    @Override
    public boolean keepsScreenOn() {
        return true;
    }

    @Override
    public boolean showsLoadingProgress() {
        return true;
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
