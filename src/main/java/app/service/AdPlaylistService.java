/*
 * Ad plugin variant that reuses AdService's capability answers, providers and portal URL. It
 * overrides only the fragment tag and the playlist plugin name.
 */
package app.service;

import app.service2.ServiceBitmask;

public class AdPlaylistService extends AdService {
    /**
     * Because the tag comes from the class name, the playlist fragment is looked up separately
     * from the other ad fragments.
     */
    private static final String TAG4 = AdPlaylistService.class.toString();

    public AdPlaylistService() {
        super();
        setInfoProvider(this);
        setUrlProvider(this);
        setCommentProvider(this);
        setFlagProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG4;
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_AD_PLAYLIST.getServiceName();
    }
}
