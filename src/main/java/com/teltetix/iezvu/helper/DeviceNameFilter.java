/*
 * Classifies device names with regular expressions. isDefaultName lowercases the name and treats
 * null as default. hasHexSuffix strips surrounding double quotes and looks for an ending of eight
 * hex digits.
 */
package com.teltetix.iezvu.helper;

import androidx.annotation.NonNull;

/**
 * Checks whether a device name matches one of the known default naming patterns.
 */
public class DeviceNameFilter {

    /**
     * String.matches needs the whole lowercased name to match, so ".{6}" makes any six-character
     * name such as "abcdef" count as default.
     */
    private static final String[] namePatterns = new String[]{
            "(.+)-.{6}(-.+)?$",
            "anycast.*",
            "jyd-.{6}",
            "wecast.*",
            ".{6}",
            "[a-z].*-[0-9]{6}-.*",
            "[a-z].*-[0-9]{6}"
    };
    private static final String[] idSuffixPatterns = new String[]{
            "^.*[-_#][A-Fa-f0-9]{8}$"
    };

    public static boolean isDefaultName(String name){
        if(name == null){
            return true;
        }

        name = name.toLowerCase();

        for(String pattern: namePatterns){
            if(name.matches(pattern)){
                return true;
            }
        }
        return false;
    }

    public static boolean hasHexSuffix(String name){
        // For example "\"tv_1a2b3c4d\"" becomes tv_1a2b3c4d, and its "_" plus eight hex digits
        // matches; a null name would throw here.
        name = stripQuotes(name);
        for(String pattern: idSuffixPatterns){
            if(name.toLowerCase().matches(pattern)){
                return true;
            }
        }
        return false;
    }

    @NonNull
    private static String stripQuotes(String name) {
        if(name.matches("\".*\"")){
            name = name.substring(1, name.length()-1);
        }
        return name;
    }
}
