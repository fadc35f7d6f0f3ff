package com.android.browser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Stands in for the AOSP Browser's UrlUtils (not served by any registry): turns what a user typed in the
 * address bar into a URL, or into a search when it does not look like one.
 */
public class UrlUtils {
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
    private static final Pattern HOST = Pattern.compile("^[^\\s/?#]+\\.[^\\s/?#]+([/?#:].*)?$|^localhost([/?#:].*)?$");

    /** The typed text as a URL, else the search template filled with it (when canBeSearch), else null. */
    public static String smartUrlFilter(String searchTemplate, String input, boolean canBeSearch) {
        String text = input == null ? "" : input.trim();
        if (text.isEmpty()) {
            return null;
        }
        boolean hasSpace = text.indexOf(' ') >= 0;
        if (!hasSpace && SCHEME.matcher(text).matches() && !text.matches("^[^/]+:\\d+.*")) {
            return text;
        }
        if (!hasSpace && HOST.matcher(text).matches()) {
            return "http://" + text;
        }
        if (!canBeSearch) {
            return null;
        }
        try {
            return String.format(Locale.ROOT, searchTemplate, URLEncoder.encode(text, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
