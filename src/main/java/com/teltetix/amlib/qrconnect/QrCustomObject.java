/*
 * Holds the texts, images, timeout and option flags that configure the QR scanner screen, kept in
 * a Parcelable so they can travel inside an Intent. The outer class wraps one
 * CustomObjectParcelable and reads and writes through it. Its many alias getters map screen roles
 * onto the same few fields. guideMode and appId live only on the outer object and are not written
 * to the parcel.
 */
package com.teltetix.amlib.qrconnect;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.ezcastpro.R;

public class QrCustomObject {
    /**
     * Shared state: every getter and setter reads or writes this instance, and the second
     * constructor replaces it with the caller's.
     */
    private CustomObjectParcelable parcelable = new CustomObjectParcelable();

    public static class CustomObjectParcelable implements Parcelable {
        public int failedMessageRes;
        public int resultMessageRes;
        public int connectingMessageRes;
        public int doneMessageRes;
        public int buttonTextRes;
        public int iconRes;
        public int guideRes;
        public int timeout;
        public boolean optionEnabled;
        public boolean wireOptionEnabled;
        public String url;


        /**
         * Sets the default resources, a timeout of 15000 and an empty url; wireOptionEnabled keeps
         * Java's default of false.
         */
        public CustomObjectParcelable() {
            this.failedMessageRes = R.string.message_wifi_connect_failed;
            this.resultMessageRes = R.string.string_connect_result;
            this.connectingMessageRes = R.string.string_connecting;
            this.doneMessageRes = R.string.string_connect_done;
            this.buttonTextRes = R.string.string_qr_button;
            this.iconRes = R.drawable.qr_icon;
            this.guideRes = R.drawable.guide_qrcode;
            this.timeout = 15000;
            this.optionEnabled = false;
            this.url = "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.failedMessageRes);
            dest.writeInt(this.resultMessageRes);
            dest.writeInt(this.connectingMessageRes);
            dest.writeInt(this.doneMessageRes);
            dest.writeInt(this.buttonTextRes);
            dest.writeInt(this.iconRes);
            dest.writeInt(this.guideRes);
            dest.writeInt(this.timeout);
            dest.writeByte((byte) (this.optionEnabled ? 1 : 0));
            dest.writeByte((byte) (this.wireOptionEnabled ? 1 : 0));
            dest.writeString(this.url);
        }

        /**
         * Reads the fields in exactly the order writeToParcel wrote them; any change in order
         * shifts every value after it.
         */
        protected CustomObjectParcelable(Parcel in) {
            this.failedMessageRes = in.readInt();
            this.resultMessageRes = in.readInt();
            this.connectingMessageRes = in.readInt();
            this.doneMessageRes = in.readInt();
            this.buttonTextRes = in.readInt();
            this.iconRes = in.readInt();
            this.guideRes = in.readInt();
            this.timeout = in.readInt();
            this.optionEnabled = in.readByte() != 0;
            this.wireOptionEnabled = in.readByte() != 0;
            this.url = in.readString();
        }

        public static final Creator<CustomObjectParcelable> CREATOR = new Creator<CustomObjectParcelable>() {
            @Override
            public CustomObjectParcelable createFromParcel(Parcel source) {
                return new CustomObjectParcelable(source);
            }

            @Override
            public CustomObjectParcelable[] newArray(int size) {
                return new CustomObjectParcelable[size];
            }
        };
    }

    /**
     * The parcelable is already built with its defaults when this body runs, so each getter
     * returns that default and writes it back. Only a subclass that overrides a getter changes a
     * stored value here; wireOptionEnabled is not copied.
     */
    public QrCustomObject() {
        parcelable.failedMessageRes = getFailedMessageRes();
        parcelable.resultMessageRes = getResultMessageRes();
        parcelable.connectingMessageRes = getConnectingMessageRes();
        parcelable.doneMessageRes = getDoneMessageRes();
        parcelable.buttonTextRes = getButtonTextRes();
        parcelable.iconRes = getIconRes();
        parcelable.guideRes = getGuideRes();
        parcelable.timeout = getTimeout();
        parcelable.optionEnabled = isOptionEnabled();
        parcelable.url = getUrl();
    }

    /**
     * Keeps the given parcelable itself rather than a copy, so later setters also change the
     * caller's object.
     */
    public QrCustomObject(QrCustomObject.CustomObjectParcelable parcelable) {
        this.parcelable = parcelable;
    }

    public CustomObjectParcelable getParcelable() {
        return parcelable;
    }

    public int getFailedMessageRes() {
        return parcelable.failedMessageRes;
    }

    public int getResultMessageRes() {
        return parcelable.resultMessageRes;
    }

    public int getConnectingMessageRes() {
        return parcelable.connectingMessageRes;
    }

    public int getDoneMessageRes() {
        return parcelable.doneMessageRes;
    }

    public int getButtonTextRes() {
        return parcelable.buttonTextRes;
    }

    public int getIconRes() {
        return parcelable.iconRes;
    }

    public int getGuideRes() {
        return parcelable.guideRes;
    }

    public int getTimeout() {
        return parcelable.timeout;
    }

    public boolean isOptionEnabled() {
        return parcelable.optionEnabled;
    }

    public String getUrl() {
        return parcelable.url;
    }

    public void setOptionEnabled(boolean optionEnabled) {
        parcelable.optionEnabled = optionEnabled;
    }

    public void setUrl(String url) {
        parcelable.url = url;
    }
    private boolean guideMode;
    /**
     * Appended to the query URL without encoding; the empty default leaves the app_id parameter
     * with no value.
     */
    private String appId = "";

    public void setGuideMode(boolean guideMode) {
        this.guideMode = guideMode;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Where a scanned code is looked up (POST {url, app_platform, app_version}). */
    public String getQueryUrl() {
        return "https://api.ezcast.com/api/qrcode/query?app_id=" + appId;
    }

    /** The vendor lookup of the scanner; empty turns it off. */
    public String getOtaUrl() {
        // Same field as getUrl, so it is empty by default.
        return getUrl();
    }

    public int getConnectTimeout() {
        return getTimeout();
    }

    public int getConnectingTextId() {
        return getConnectingMessageRes();
    }

    /**
     * The connecting getters both return connectingMessageRes, the connected getters both return
     * resultMessageRes, and the failure getters both return failedMessageRes, so changing one
     * field changes each alias.
     */
    public int getConnectingFormat() {
        return getConnectingMessageRes();
    }

    public int getConnectedTextId() {
        return getResultMessageRes();
    }

    public int getConnectedFormat() {
        return getResultMessageRes();
    }

    public int getConnectHintTextId() {
        return getFailedMessageRes();
    }

    public int getFailedFormat() {
        return getFailedMessageRes();
    }

    public int getDoneText() {
        return getDoneMessageRes();
    }

    /**
     * Returns guideRes, the same drawable as getGuideRes.
     */
    public int getFailedImage() {
        return getGuideRes();
    }

    public boolean isOptionVisible() {
        return isOptionEnabled();
    }

    public boolean isWireOptionVisible() {
        // This class has no setter for the flag; set it through getParcelable() before launching,
        // otherwise it stays false.
        return parcelable.wireOptionEnabled;
    }
}
