package com.teltetix.iezvu.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Query values of the EZChannel portal URL that no other class gives.
 */
public class UrlParamHelper {
    /**
     * Where the portal sends the user after signing in, URL-encoded: an ezchannel:// login link,
     * which the web viewer routes to EZChannelUrlHandler (it keeps the token from the query), the
     * same link EZChannelLogin waits for.
     */
    public static String getLoginRedirectUrl() {
        try {
            return URLEncoder.encode("ezchannel://app.vendor.example/login", "utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
