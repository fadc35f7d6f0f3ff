/*
 * Matches device names against regular expressions to decide whether a name is ignored or ends in
 * a hex suffix. Both checks lower-case the name and need the whole string to match. hasHexSuffix
 * first drops one pair of surrounding double quotes.
 */
package app.common;

public class DeviceNameFilter {

    /**
     * Any full match marks a name as ignored. For example, "abcdef" matches the six-character
     * pattern and "tv-123456" matches the letter-dash-six-digit pattern.
     */
    private static final String[] ignorePatterns = {
            "(.+)-.{6}(-.+)?$",
            "anycast.*",
            "jyd-.{6}",
            "wecast.*",
            ".{6}",
            "[a-z].*-[0-9]{6}-.*",
            "[a-z].*-[0-9]{6}",
    };

    private static final String[] hexSuffixPatterns = {
            "^.*[-_#][A-Fa-f0-9]{8}$",
    };

    private static String stripQuotes(String iezToken) {
        // Strips only when the text both starts and ends with a quote. For example,
        // "\"tv_1A2B3C4D\"" becomes tv_1A2B3C4D, which lower-cased matches the hex-suffix pattern.
        if (iezToken.matches("\".*\"")) {
            int len = iezToken.length();
            iezToken = iezToken.substring(1, len - 1);
        }
        return iezToken;
    }

    public static boolean hasHexSuffix(String name) {
        name = stripQuotes(name);
        for (String pattern : hexSuffixPatterns) {
            if (name.toLowerCase().matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isIgnoredDevice(String name) {
        // A null name counts as ignored.
        if (name == null) {
            return true;
        }

        name = name.toLowerCase();
        for (String pattern : ignorePatterns) {
            if (name.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

}
