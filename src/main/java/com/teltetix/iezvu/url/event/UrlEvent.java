/*
 * Base for parsed URL events: holds the URL and reads its query parameters, returning "" for
 * absent ones. The check method only evaluates the supplied Condition.
 */
package com.teltetix.iezvu.url.event;

import android.net.Uri;

public abstract class UrlEvent {


    public interface Condition {
        boolean test();
    }

    private final String url;

    protected String getQueryParameter(String name) {
        String value = Uri.parse(url).getQueryParameter(name);
        return value == null ? "" : value;
    }

    public UrlEvent(String url) {
        this.url = url;
    }

    public boolean check(Condition condition) {
        return condition.test();
    }

}
