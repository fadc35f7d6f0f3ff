package com.google.android.gms.cast;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

/**
 * Stand-in for CastPresentation of the Google Cast SDK (com.google.android.gms:play-services-cast), which
 * no registry serves: as in the SDK, a Presentation shown on the cast display.
 */
public abstract class CastPresentation extends Presentation {
    public CastPresentation(Context context, Display display) {
        super(context, display);
    }

    public CastPresentation(Context context, Display display, int theme) {
        super(context, display, theme);
    }
}
