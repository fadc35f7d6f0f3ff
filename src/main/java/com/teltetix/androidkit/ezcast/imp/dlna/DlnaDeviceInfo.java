/*
 * A DLNA renderer whose name, host, port and properties are passed in directly rather than read
 * from a Bonjour record. It plays media through the generic LinkMediaPlayer and is rebuilt from a
 * Parcel by CREATOR.
 */
package com.teltetix.androidkit.ezcast.imp.dlna;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import com.teltetix.androidkit.ezcast.imp.LanDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.LinkMediaPlayer;

import java.util.Map;

/**
 * A DLNA renderer: it plays media URLs.
 */
public class DlnaDeviceInfo extends LanDeviceInfo {

    /**
     * BonjourDeviceFinder passes the sender's address as host and the discovery reply fields as
     * parameters.
     */
    public DlnaDeviceInfo(String name, String host, int port, Map<String, String> parameters) {
        super(name, host, port, parameters);
    }

    protected DlnaDeviceInfo(Parcel in) {
        super(in);
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return new LinkMediaPlayer(builder);
    }

    public static final Parcelable.Creator<DlnaDeviceInfo> CREATOR = new Parcelable.Creator<DlnaDeviceInfo>() {
        @Override
        public DlnaDeviceInfo createFromParcel(Parcel in) {
            return new DlnaDeviceInfo(in);
        }

        @Override
        public DlnaDeviceInfo[] newArray(int size) {
            return new DlnaDeviceInfo[size];
        }
    };
}
