/*
 * A projector device that wraps one Falcon.ProjectorInfo and reads everything from it: the name,
 * the address and the vendor, family and caps parameters. It supplies projector-specific display,
 * audio, authorization and message apis, plus the generic LinkMediaPlayer for media. Equality,
 * hashing and parceling all go through the wrapped info. So two instances built on equal projector
 * infos compare equal, and a parcel holds only that info.
 */
package com.teltetix.androidkit.ezcast.imp.ezdisplay;

import com.teltetix.androidkit.ezcast.imp.LinkMediaPlayer;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.ezcast.AudioApi;
import com.teltetix.androidkit.ezcast.AudioApiBuilder;
import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApiBuilder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import com.teltetix.androidkit.ezcast.MessageApi;
import com.teltetix.androidkit.ezcast.MessageApiBuilder;
import com.teltetix.falcon.Falcon;

import java.net.InetAddress;

/**
 * A projector found by Falcon; its apis all go over links to the projector.
 */
public class PigeonDeviceInfo extends DeviceInfo {
    /**
     * The only field, so what writeToParcel writes is this object's whole parcel form.
     */
    private final Falcon.ProjectorInfo projectorInfo;

    public PigeonDeviceInfo(Falcon.ProjectorInfo projectorInfo) {
        this.projectorInfo = projectorInfo;
    }

    protected PigeonDeviceInfo(Parcel in) {
        // Reads what writeToParcel wrote, which is the projector info alone, so the two must stay
        // in step.
        projectorInfo = Falcon.ProjectorInfo.CREATOR.createFromParcel(in);
    }

    public Falcon.ProjectorInfo getProjectorInfo() {
        return projectorInfo;
    }

    /** A projector of the pigeon family (the maker's own dongles). */
    public boolean isPigeon() {
        // The comparison ignores case, so "Pigeon" or "PIGEON" also match; a null family gives
        // false rather than an error.
        return "pigeon".equalsIgnoreCase(getParameter("family"));
    }

    @Override
    public String getName() {
        return projectorInfo.getName();
    }

    @Override
    public String getVendor() {
        // Vendor and capability are plain projector parameters, stored under the keys vendor and
        // caps.
        return getParameter("vendor");
    }

    @Override
    public InetAddress getIpAddress() {
        return projectorInfo.getAddress();
    }

    @Override
    public String getParameter(String key) {
        return projectorInfo.getParameter(key);
    }

    @Override
    public String getCapability() {
        return getParameter("caps");
    }

    @Override
    protected DisplayApi createDisplayApi(DisplayApiBuilder builder) {
        return new PigeonDisplayApi(builder);
    }

    @Override
    protected AudioApi createAudioApi(AudioApiBuilder builder) {
        return new PigeonAudioApi(builder);
    }

    @Override
    protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder) {
        return new PigeonAuthorizationApi(builder);
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return new LinkMediaPlayer(builder);
    }

    @Override
    protected MessageApi createMessageApi(MessageApiBuilder builder) {
        return new PigeonMessageApi(builder);
    }

    @Override
    public boolean equals(Object o) {
        // An instance of any other DeviceInfo type is never equal, even for the same projector.
        return o instanceof PigeonDeviceInfo && ((PigeonDeviceInfo) o).projectorInfo.equals(projectorInfo);
    }

    @Override
    public int hashCode() {
        return projectorInfo.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes no type tag, so reading it back needs this class's CREATOR.
        projectorInfo.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<PigeonDeviceInfo> CREATOR = new Parcelable.Creator<PigeonDeviceInfo>() {
        @Override
        public PigeonDeviceInfo createFromParcel(Parcel in) {
            return new PigeonDeviceInfo(in);
        }

        @Override
        public PigeonDeviceInfo[] newArray(int size) {
            return new PigeonDeviceInfo[size];
        }
    };
}
