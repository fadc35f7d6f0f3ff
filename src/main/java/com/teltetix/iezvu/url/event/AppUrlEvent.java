/*
 * Base for app URLs that act on an Activity. Subclasses supply the scheme and the action in
 * handle, while getPath and getQueryParameter read the URL held since construction.
 */
package com.teltetix.iezvu.url.event;

import android.app.Activity;
import android.net.Uri;

public abstract class AppUrlEvent {
    private String url;

    public AppUrlEvent(String url) {
        this.url = url;
    }

    protected String stripPrefix(String url) {
        return url.replace(getScheme() + "ezcast.app/", "");
    }

    protected abstract String getScheme();

    protected String getQueryParameter(String name) {
        String value = Uri.parse(url).getQueryParameter(name);
        return value == null ? "" : value;
    }

    protected String getUrl() {
        return url;
    }

    public String getPath() {
        String fixedUrl = getUrl();
        if (fixedUrl != null) {
            // the path is whatever follows the prefix, up to the query string
            fixedUrl = stripPrefix(getUrl());
            if (this.url.contains("?")) {
                return fixedUrl.substring(0, fixedUrl.indexOf("?"));
            } else {
                return fixedUrl.substring(0);
            }
        }
        return this.url;
    }

    public abstract boolean handle(Activity context);

}
