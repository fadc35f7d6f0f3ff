package com.teltetix.amlib.qrconnect;

import android.os.Parcel;
import android.os.Parcelable;

public class QrCustomObject {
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
        public String url;


        public CustomObjectParcelable() {
            this.failedMessageRes = AppResources.Strings.message_wifi_connect_failed;
            this.resultMessageRes = AppResources.Strings.string_connect_result;
            this.connectingMessageRes = AppResources.Strings.string_connecting;
            this.doneMessageRes = AppResources.Strings.string_connect_done;
            this.buttonTextRes = AppResources.Strings.string_qr_button;
            this.iconRes = AppResources.Drawables.qr_icon;
            this.guideRes = AppResources.Drawables.guide_qrcode;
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
            dest.writeString(this.url);
        }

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
}
