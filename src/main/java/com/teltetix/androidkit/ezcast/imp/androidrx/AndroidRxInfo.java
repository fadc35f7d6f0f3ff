/*
 * Describes a device found over Bonjour, built either from a jmdns ServiceInfo or from a Parcel.
 * It keeps the service's "deviceid" property and passes everything else to BonjourDeviceInfo. Its
 * factory overrides give a DeviceItem for display and an AndroidRxMediaPlayer for media, and null
 * for audio, authorization and messaging. The capability answers are fixed and do not depend on
 * the advertised properties. The Parcel constructor reads the superclass state first and deviceId
 * last, which matches the order writeToParcel writes them.
 */
package com.teltetix.androidkit.ezcast.imp.androidrx;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.ezcast.AudioApi;
import com.teltetix.androidkit.ezcast.AudioApiBuilder;
import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApiBuilder;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import com.teltetix.androidkit.ezcast.MessageApi;
import com.teltetix.androidkit.ezcast.MessageApiBuilder;
import com.teltetix.androidkit.ezcast.imp.bonjour.BonjourDeviceInfo;

import javax.jmdns.ServiceInfo;

public class AndroidRxInfo extends BonjourDeviceInfo {
    private String deviceId;

    public AndroidRxInfo(ServiceInfo serviceInfo) {
        super(serviceInfo);
        // Null when the service does not advertise the property; getParameter("deviceid") then
        // returns null.
        this.deviceId = serviceInfo.getPropertyString("deviceid");
    }

    @Override
    protected DisplayApi createDisplayApi(DisplayApiBuilder displayApiBuilder) {
        return new DeviceItem(displayApiBuilder);
    }

    @Override
    protected AudioApi createAudioApi(final AudioApiBuilder audioApiBuilder) {
        return null;
    }

    @Override
    protected AuthorizationApi createAuthorizationApi(final AuthorizationApiBuilder authorizationApiBuilder) {
        return null;
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(final MediaPlayerApiBuilder mediaPlayerApiBuilder) {
        return new AndroidRxMediaPlayer(mediaPlayerApiBuilder);
    }

    @Override
    protected MessageApi createMessageApi(final MessageApiBuilder messageApiBuilder) {
        return null;
    }


    @Override
    public String getParameter(String parameter) {
        // The parameter must not be null, because equalsIgnoreCase is called on it. This name
        // matches in any case and returns the constant as lowercase hex with no prefix, whatever
        // the service advertises.
        if(parameter.equalsIgnoreCase("ezcast.service.android")) {
            return Long.toHexString(1291471L);
        }
        // Unlike the check above, this match is case-sensitive, so "DeviceId" falls through to
        // getServiceProperty.
        if(parameter.equals("deviceid")) {
            return deviceId;
        }
        return getServiceProperty(parameter);
    }

    @Override
    public boolean supportImageToH264() {
        return false;
    }

    @Override
    public boolean supportsSplitScreen() {
        return false;
    }

    @Override
    public boolean supportsRemoteControl() {
        return false;
    }

    @Override
    public boolean supportAVSplit() {
        return false;
    }

    @Override
    public boolean supportH264Streaming() {
        // Streaming support is reported as true for H.264 and HTTP, and any file extension is
        // accepted.
        return true;
    }

    @Override
    public boolean supportAACELD() {
        return false;
    }

    @Override
    public boolean supportsHttpStreaming() {
        return true;
    }

    @Override
    public boolean supportAd() {
        return true;
    }

    @Override
    public boolean supportMediaFileExtension(String extension) {
        return true;
    }

    @Override
    public String getCapability() {
        return null;
    }

    @Override
    public boolean supportsDisplay() {
        return true;
    }

    @Override
    public void setCapability(String c) {

    }

    /**
     * Must read in the same order that writeToParcel writes, or deviceId would pick up a
     * superclass field.
     */
    public AndroidRxInfo(Parcel in) {
        super(in);
        this.deviceId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first, so deviceId is always the last value in the parcel.
        super.writeToParcel(dest, flags);
        dest.writeString(this.deviceId);
    }

    /**
     * Android's Parcelable mechanism uses this to rebuild instances through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AndroidRxInfo> CREATOR = new Parcelable.Creator<AndroidRxInfo>() {
        @Override
        public AndroidRxInfo createFromParcel(Parcel source) {
            return new AndroidRxInfo(source);
        }

        @Override
        public AndroidRxInfo[] newArray(int size) {
            return new AndroidRxInfo[size];
        }
    };
}
