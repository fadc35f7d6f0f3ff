package com.teltetix.iezvu.url.event;

import android.app.Activity;

import com.teltetix.iezvu.url.event.ezcast.EzcastUrlEvent;
import com.teltetix.iezvu.url.event.ezchannel.EZChannelUrlHandler;

public class EventRouter {

    /**
     * Only isSupported reads this list; the constructor tests its own literal.
     */
    private static final String[] PREFIXES = {
            "ezchannel://",
            "ezcast://"
    };
    private AppUrlEvent handler;

    public EventRouter(String url) {
        if (url.startsWith("ezchannel://")) {
            handler = new EZChannelUrlHandler(url);
        } else {
            handler = new EzcastUrlEvent(url);
        }
    }

    public boolean handle(Activity context) {
        return handler.handle(context);
    }


    public static boolean isSupported(String url) {
        for (String prefix :  PREFIXES) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }


}
