package com.teltetix.theme;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the app's built-in themes: its title, wallpaper (0 for none) and thumbnail resources.
 * The title resource doubles as the theme's id.
 */
public class ThemeItem implements Parcelable {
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(titleResId);
        out.writeInt(wallpaperResId);
        out.writeInt(imageResId);
    }

    public static final Creator<ThemeItem> CREATOR = new Creator<ThemeItem>() {
        @Override
        public ThemeItem createFromParcel(Parcel in) {
            return new ThemeItem(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public ThemeItem[] newArray(int size) {
            return new ThemeItem[size];
        }
    };
}
