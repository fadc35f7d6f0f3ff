/*
 * Defines two fixed themes in a static list, looks themes up by ID, and saves a theme title's
 * resource entry name through BuildVariant. findThemeById falls back to the default theme, so it
 * never returns null. getCurrentThemeId always reports the default theme's ID and reads no saved
 * state.
 */
package app.common;

import android.content.Context;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.BuildVariant;
import com.teltetix.theme.ThemeItem;

import java.util.ArrayList;

public class ThemeManager2 {
    public static final String TAG = ThemeManager2.class.toString();

    public static final ThemeItem DEFAULT_THEME = new ThemeItem(
            R.string.theme_default,
            0,
            R.drawable.theme01_thumb);
    public static final ThemeItem PEACEFUL_OCEAN_THEME = new ThemeItem(
            R.string.theme_peaceful_ocean,
            R.drawable.theme02,
            R.drawable.theme02_thumb);

    /**
     * getThemes returns this list itself, so any caller that changes it changes every later
     * lookup.
     */
    private static ArrayList<ThemeItem> themes = new ArrayList<ThemeItem>() {{
        add(DEFAULT_THEME);
        add(PEACEFUL_OCEAN_THEME);
    }};

    private static String getResourceName(Context context, int wallpaperId) {
        // Stores the entry name rather than the numeric ID. For a resource R.string.x, the entry
        // name is x.
        return context.getResources().getResourceEntryName(wallpaperId);
    }

    public static void saveThemeTitle(Context context, int themeTitleId) {
        BuildVariant.putString(context,
                getResourceName(context, themeTitleId),
                "theme title res",
                TAG
        );
    }

    public static final int getCurrentThemeId(Context context) {
        return DEFAULT_THEME.getId();
    }

    public static ArrayList<ThemeItem> getThemes() {
        return themes;
    }

    public static ThemeItem findThemeById(int themeId) {
        ThemeItem result = DEFAULT_THEME;

        ArrayList<ThemeItem> themeItems = getThemes();
        // The first theme with a matching ID wins; an ID not in the list yields DEFAULT_THEME.
        for (int i = 0; i < themeItems.size(); ++i) {
            final ThemeItem item = themeItems.get(i);
            if (item.getId() == themeId) {
                result = item;
                break;
            }
        }

        return result;
    }
}
