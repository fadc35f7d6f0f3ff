/*
 * Content URIs of the theme table, with and without a trailing slash, plus the _ID and _COUNT
 * columns from BaseColumns.
 */
package app.theme;

import android.net.Uri;
import android.provider.BaseColumns;

public class ThemeContract implements BaseColumns {
    public static final Uri THEME_TABLE_URI = Uri.parse("content://com.teltetix.ezcastpro.themeprovider/themeTable");
    public static final Uri THEME_TABLE_DIR_URI = Uri.parse("content://com.teltetix.ezcastpro.themeprovider/themeTable/");
}
