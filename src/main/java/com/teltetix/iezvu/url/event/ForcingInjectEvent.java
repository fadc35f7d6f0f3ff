/*
 * Forcing-inject event that reads the comma-separated "service" list and the "callback" query
 * parameter, where a missing parameter reads as empty.
 */
package com.teltetix.iezvu.url.event;

public class ForcingInjectEvent extends UrlEvent {


    public ForcingInjectEvent(String url) {
        super(url);
    }

    public String[] getServices() {
        return getQueryParameter("service").split(",");
    }

    public String getCallback() {
        return getQueryParameter("callback");
    }

}
