/*
 * Recognises forcing-inject URLs by their scheme prefix and wraps them in a ForcingInjectEvent.
 * Callers can test with isForcingInject before calling createEvent, which returns null for any
 * other URL.
 */
package com.teltetix.iezvu.url;

import com.teltetix.iezvu.url.event.ForcingInjectEvent;
import com.teltetix.iezvu.url.event.UrlEvent;

public class ForcingInjectUrls {

    private static final String[] PREFIXES = {
            "ezcast-forcing-inject:/"
    };

    public static boolean isForcingInject(String url) {
        for (String prefix : PREFIXES) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static UrlEvent createEvent(String url) {

        if (url.startsWith("ezcast-forcing-inject:/")) {
            return new ForcingInjectEvent(url);
        }
        return null;
    }

}
