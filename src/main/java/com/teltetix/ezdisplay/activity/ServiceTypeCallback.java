/*
 * Handles a forcing-inject URL event by injecting the requested helper scripts into the web view
 * and then notifying the page. test() accepts only ForcingInjectEvent instances. For each listed
 * service type it calls the matching inject methods on the fragment, then sendCallback, which runs
 * JavaScript that calls the page's named callback with the originating URL.
 */
package com.teltetix.ezdisplay.activity;

import app.util.Logger;
import com.teltetix.iezvu.url.event.ForcingInjectEvent;
import com.teltetix.iezvu.url.event.UrlEvent;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

class ServiceTypeCallback implements UrlEvent.Condition {
    final UrlEvent service;

    final String url;

    final WebClient client;
    ServiceTypeCallback(WebClient client, UrlEvent service, String url) {
        this.client = client;
        this.service = service;
        this.url = url;
    }

    /**
     * Does nothing when no callback name was given.
     */
    private void sendCallback(String callback) {
        if(callback!= null ) {
            Logger.d("WebviewerFragment", "callback " + callback);
            JSONObject object = new JSONObject();
            try {
                object.put("url", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The script walks the dotted name from window and keeps the parent as the call
            // target. For callback "a.b.fn" it calls window.a.b.fn with this = window.a.b and the
            // argument {"url": url}. It skips silently when any part is missing or is not a
            // function. quote() turns the name into an escaped JS string literal.
            String script = "(function(p,a){var t=window,o=window,k=p.split('.');"
                    + "for(var i=0;i<k.length&&o!=null;i++){t=o;o=o[k[i]];}"
                    + "if(typeof o==='function'){o.call(t,a);}})("
                    + JSONObject.quote(callback) + "," + object.toString() + ")";
            client.fragment.webView.evaluateJavascript(script, null);
        }
    }

    @Override
    public boolean test() {

        if(service instanceof ForcingInjectEvent) {
            ForcingInjectEvent serviceInfo = (ForcingInjectEvent)service;
            String[] serviceTypes = serviceInfo.getServices();
            String callback = serviceInfo.getCallback();
            Logger.d("WebviewerFragment", "service type " + Arrays.toString(serviceTypes));

            // The callback runs once per recognized type, so ["app","sso"] notifies the page
            // twice; unknown types are only logged.
            for(String serviceType : serviceTypes) {
                switch (serviceType) {
                    case "all":
                        client.fragment.injectVideoDetector();
                        client.fragment.injectSsoProxy();
                        client.fragment.injectAppProxy();
                        sendCallback(callback);
                        break;
                    case "ezchannel":
                        client.fragment.injectVideoDetector();
                        sendCallback(callback);
                        break;
                    case "app":
                        client.fragment.injectAppProxy();
                        sendCallback(callback);
                        break;
                    case "sso":
                        client.fragment.injectSsoProxy();
                        sendCallback(callback);
                        break;
                    default:
                        Logger.d("WebviewerFragment", "unhandled service type " + serviceType);
                        break;
                }
            }

            // Returns true for any ForcingInjectEvent, even if none of its types matched.
            return true;
        } else {
            return false;
        }
    }
}
