package com.teltetix.androidkit.ezcast.imp.googlecast;

import java.io.InputStream;

/**
 * A Google Cast link that shows a presentation on the cast screen: the image shown while nothing
 * is cast, and who hears the back key pressed there.
 */
public interface GoogleCastApi {
    void setStandByImage(InputStream image);

    void setBackPressListener(CastPresentationScreen.BackPressListener listener);
}
