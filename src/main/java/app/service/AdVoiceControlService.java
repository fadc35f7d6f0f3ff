/*
 * Ad plugin variant that inherits AdService's capability answers, providers and portal URL. It
 * overrides only its fragment tag and the voice-control plugin name.
 */
package app.service;

import app.service2.ServiceBitmask;

public class AdVoiceControlService extends AdService {
    /**
     * The class-name tag keeps this fragment separate from the other ad variants' fragments.
     */
    private static final String TAG5 = AdVoiceControlService.class.toString();

    public AdVoiceControlService() {
        super();
        setInfoProvider(this);
        setUrlProvider(this);
        setCommentProvider(this);
        setFlagProvider(this);
    }

    @Override
    protected String getFragmentTag() {
        return TAG5;
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_AD_VOICECONTROL.getServiceName();
    }
}
