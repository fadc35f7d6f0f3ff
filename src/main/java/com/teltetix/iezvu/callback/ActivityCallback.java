package com.teltetix.iezvu.callback;

/**
 * What a screen hosting the web viewer (EZChannelActivity) tells it: the app's own links
 * (ezchannel://, ezcast://) that its pages open go to handleScheme; the rest says what the screen
 * offers around the page.
 */
public interface ActivityCallback {
    boolean handleScheme(String scheme);

    boolean isDemoMode();

    boolean canSwitchDevice();

    boolean canShowDevicePicker();

    boolean connectsOnSelect();

    boolean canShowRemote();

    boolean isRemoteOnly();

    boolean showsSketchTools();

    boolean wantsMirroring();

    boolean wantsWebContent();

    boolean wantsStandByImage();

    boolean wantsDeviceStatus();
}
