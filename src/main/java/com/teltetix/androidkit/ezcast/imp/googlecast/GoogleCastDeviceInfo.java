/*
 * A Chromecast, found as a Bonjour service or rebuilt from a Parcel. Beyond the shared device
 * data, it supplies GoogleCastMediaPlayer as its media player and GoogleCastAuthorization as its
 * authorization api. Requests for either on this device therefore go to Cast-specific code.
 */
package com.teltetix.androidkit.ezcast.imp.googlecast;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApiBuilder;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import com.teltetix.androidkit.ezcast.imp.bonjour.BonjourDeviceInfo;

import javax.jmdns.ServiceInfo;

/**
 * A Chromecast: it plays media URLs, and grants the whole screen once its session is ready.
 */
public class GoogleCastDeviceInfo extends BonjourDeviceInfo {

    /**
     * BonjourDeviceFinder builds this for replies of kind chromecast, under the
     * _googlecast._tcp.local. service type.
     */
    public GoogleCastDeviceInfo(ServiceInfo serviceInfo) {
        super(serviceInfo);
    }

    protected GoogleCastDeviceInfo(Parcel in) {
        super(in);
    }

    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder) {
        return new GoogleCastMediaPlayer(builder);
    }

    @Override
    protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder) {
        return new GoogleCastAuthorization(builder);
    }

    /**
     * Required by Parcelable; rebuilds through the protected Parcel constructor, which leaves the
     * reading to the base class.
     */
    public static final Parcelable.Creator<GoogleCastDeviceInfo> CREATOR = new Parcelable.Creator<GoogleCastDeviceInfo>() {
        @Override
        public GoogleCastDeviceInfo createFromParcel(Parcel in) {
            return new GoogleCastDeviceInfo(in);
        }

        @Override
        public GoogleCastDeviceInfo[] newArray(int size) {
            return new GoogleCastDeviceInfo[size];
        }
    };
}
