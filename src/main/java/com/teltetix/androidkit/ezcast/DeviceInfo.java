package com.teltetix.androidkit.ezcast;

import android.os.Parcelable;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * A receiver found on the network. Each kind of receiver (projector, AirPlay, DLNA, Chromecast,
 * Android receiver) makes its own apis through the create methods, which the builders call.
 * The capability getters read the comma-separated capability list the receiver announced.
 */
public abstract class DeviceInfo implements Parcelable {

    public abstract String getName();

    public abstract String getVendor();

    public abstract InetAddress getIpAddress();

    /**
     * A parameter the receiver announced (type, deviceid, webroot, srcvers, ...), or null.
     */
    public abstract String getParameter(String key);

    protected abstract DisplayApi createDisplayApi(DisplayApiBuilder builder);

    protected abstract AudioApi createAudioApi(AudioApiBuilder builder);

    protected abstract AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder);

    protected abstract MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder builder);

    protected abstract MessageApi createMessageApi(MessageApiBuilder builder);

    public String getCapability() {
        return null;
    }

    public void setCapability(String capability) {
    }

    protected boolean hasCapability(String name) {
        String caps = getCapability();
        return caps != null && Arrays.asList(caps.split(",")).contains(name);
    }

    public boolean supportsDisplay() {
        return hasCapability("display");
    }

    public boolean supportsRemoteControl() {
        return hasCapability("remote");
    }

    public boolean supportsHttpStreaming() {
        return hasCapability("http");
    }

    public boolean supportsSplitScreen() {
        return hasCapability("split");
    }

    public boolean supportH264Streaming() {
        return hasCapability("h264");
    }

    public boolean supportAVSplit() {
        return hasCapability("avsplit");
    }

    public boolean supportImageToH264() {
        return hasCapability("img2h264");
    }

    public boolean supportAACELD() {
        return hasCapability("aaceld");
    }

    public boolean supportAd() {
        return hasCapability("ad");
    }

    /**
     * Receivers that list "ext:" entries play only those file extensions; others play any.
     */
    public boolean supportMediaFileExtension(String extension) {
        String caps = getCapability();
        if (caps == null || !caps.contains("ext:")) {
            return true;
        }
        return extension != null && hasCapability("ext:" + extension.toLowerCase());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName() + "@" + getIpAddress() + "]";
    }
}
