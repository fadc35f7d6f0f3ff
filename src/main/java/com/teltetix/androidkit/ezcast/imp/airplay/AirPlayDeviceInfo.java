/*
 * Describes an AirPlay receiver, built either from a Bonjour service record or from a Parcel. The
 * base class holds the name, address, port and properties. This class only picks
 * AirPlayMediaPlayer as the device's media player.
 */
package com.teltetix.androidkit.ezcast.imp.airplay;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import com.teltetix.androidkit.ezcast.imp.bonjour.BonjourDeviceInfo;

import javax.jmdns.ServiceInfo;

/**
 * An AirPlay receiver: it plays media URLs.
 */
public class AirPlayDeviceInfo extends BonjourDeviceInfo {

    public AirPlayDeviceInfo(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }

    protected AirPlayDeviceInfo(Parcel in) {
        super(in);
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        // Each call builds a new player from the builder passed in.
        return new AirPlayMediaPlayer(builder);
    }

    /**
     * Rebuilds through the Parcel constructor, which leaves all reading to the base class.
     */
    public static final Parcelable.Creator<AirPlayDeviceInfo> CREATOR = new Parcelable.Creator<AirPlayDeviceInfo>() {
        @Override
        public AirPlayDeviceInfo createFromParcel(Parcel in) {
            return new AirPlayDeviceInfo(in);
        }

        @Override
        public AirPlayDeviceInfo[] newArray(int size) {
            return new AirPlayDeviceInfo[size];
        }
    };
}
