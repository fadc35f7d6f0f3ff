/*
 * Ad plugin variant that inherits all of AdService's capability answers, providers and portal URL.
 * It overrides only its fragment tag and the autoplay plugin name.
 */
package app.service;

import app.service2.ServiceBitmask;

public class AdAutoplayService extends AdService {
    /**
     * A tag made from the class name keeps this variant's fragment apart from the other ad
     * variants in the FragmentManager.
     */
    private static final String TAG2 = AdAutoplayService.class.toString();

    public AdAutoplayService() {
        super();
        setInfoProvider(this);
        setUrlProvider(this);
        setCommentProvider(this);
        setFlagProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG2;
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_AD_AUTOPLAY.getServiceName();
    }
}
