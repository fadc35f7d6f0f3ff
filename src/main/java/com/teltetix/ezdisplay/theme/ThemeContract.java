package com.teltetix.ezdisplay.theme;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The authority and the path must match the strings registered in ThemeProvider's UriMatcher, or
 * these URIs resolve to "Unknown URI".
 */
public class ThemeContract implements BaseColumns {
    /**
     * The content URI for this table.
     */
    public static final Uri CONTENT_URI =  Uri.parse("content://com.teltetix.ezcastpro.themeprovider/themeTable");
    // A content URI for a single row. Appends the row ID to CONTENT_ID_URI_BASE
    public static final Uri CONTENT_ID_URI_BASE
            = Uri.parse("content://com.teltetix.ezcastpro.themeprovider/themeTable/");

}
