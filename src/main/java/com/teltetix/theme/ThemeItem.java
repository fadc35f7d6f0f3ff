package com.teltetix.theme;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the app's own themes: its title (which is also its id), its background and its thumbnail
 * in the theme list. Passed back from the theme list in a result Intent.
 */
public class ThemeItem implements Parcelable {
    private final int titleRes;
    private final int backgroundRes;
    private final int imageRes;

    public ThemeItem(int titleRes, int backgroundRes, int imageRes) {
        this.titleRes = titleRes;
        this.backgroundRes = backgroundRes;
        this.imageRes = imageRes;
    }

    public int getId() {
        return titleRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getTitleResId() {
        return titleRes;
    }

    /** 0 for the default theme, which has no background picture. */
    public int getBackgroundRes() {
        return backgroundRes;
    }

    public int getImageResId() {
        return imageRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(titleRes);
        dest.writeInt(backgroundRes);
        dest.writeInt(imageRes);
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
