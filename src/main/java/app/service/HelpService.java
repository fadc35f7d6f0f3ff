package app.service;

import android.content.Context;

import app.common.EzCastUrls;
import app.host.Capabilities;
import app.host.UrlResolver;
import app.service2.ServiceBitmask;
import com.teltetix.androidkit.ezcast.DeviceInfo;

public class HelpService extends WebViewerService implements Capabilities, UrlResolver {
    private String tag = HelpService.class.toString();

    public HelpService() {
        super();

        setInfoProvider(this);
        setUrlProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return tag;
    }

    @Override
    public boolean isOnline() {
        return isStreaming();
    }

    @Override
    public String resolve(Context context, DeviceInfo deviceInfo, String option) {
        return EzCastUrls.getHelpUrl(context, deviceInfo);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_HELP.getServiceName();
    }

    @Override
    public boolean showsCastButton() {
        return false;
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
    public boolean showsRefreshButton() {
        return false;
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

    @Override
    public boolean isWireless() {
        return false;
    }
}
