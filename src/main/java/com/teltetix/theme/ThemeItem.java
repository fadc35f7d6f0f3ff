package com.teltetix.theme;

/**
 * One of the app's built-in themes: its title, wallpaper (0 for none) and thumbnail resources.
 * The title resource doubles as the theme's id.
 */
public class ThemeItem {
    private final int titleResId;
    private final int wallpaperResId;
    private final int imageResId;

    public ThemeItem(int titleResId, int wallpaperResId, int imageResId) {
        this.titleResId = titleResId;
        this.wallpaperResId = wallpaperResId;
        this.imageResId = imageResId;
    }

    public int getId() {
        return titleResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getWallpaperResId() {
        return wallpaperResId;
    }

    public int getImageResId() {
        return imageResId;
    }
}
