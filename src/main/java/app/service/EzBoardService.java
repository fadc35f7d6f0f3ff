package app.service;

import android.content.Context;

import app.common.AppSettings;
import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.Named;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;
import com.teltetix.androidkit.ezcast.DeviceInfo;

public class EzBoardService extends WebViewerService implements Capabilities, UrlResolver, Named {
    private final static String TAG = EzBoardService.class.toString();

    public EzBoardService() {
        super();

        setInfoProvider(this);
        setUrlProvider(this);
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
        return EzCastUrls.getEzBoardUrl(context, deviceInfo, option);
    }

    @Override
    public boolean isWireless() {
        return AppSettings.getName().equals("host");
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_EZBOARD.getServiceName();
    }

    @Override
    public boolean supportsRemote() {
        return false;
    }

    @Override
    public boolean supportsLocal() {
        return true;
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
        return false;
    }

    @Override
    public String getCategory() {
        return "ezboard";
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
        return true;
    }

    @Override
    public boolean keepsScreenOn() {
        return false;
    }

    @Override
    public boolean showsLoadingProgress() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
