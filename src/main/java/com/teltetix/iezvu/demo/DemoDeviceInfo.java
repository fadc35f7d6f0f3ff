/*
 * Presents a fake cast device to code that works with DeviceInfo. Name, vendor and address come
 * from a wrapped DemoInfo. The display and media player APIs it builds are the demo classes in
 * this package, while the audio, authorization and message factories return null. Capability
 * checks give fixed answers, except HTTP streaming, which follows the flag set through setEnabled.
 * Parceling writes and reads only the DemoInfo, so that flag is not carried across and a recreated
 * instance starts with it true.
 */
package com.teltetix.iezvu.demo;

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
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.app.Application;

import java.net.InetAddress;

public class DemoDeviceInfo extends DeviceInfo {
    private DemoInfo info;
	private boolean httpStreamingEnabled = true;
	
    
    public DemoDeviceInfo(DemoInfo info) {
        this.info = info;
    }
    /**
     * Builds the placeholder entry: a null address, the name from the text_stop_connecting string
     * resource read through Application.getInstance(), and the vendor "Demo".
     */
    public static DemoDeviceInfo createDefault() {
		DemoInfo info= new DemoInfo();
        info.setAddress(null);
        info.setName(Application.getInstance().getString(R.string.text_stop_connecting));
        info.setVendor("Demo");
        return new DemoDeviceInfo(info);
    }


	@Override
    public boolean supportsRemoteControl() {
        return true;
    }

    @Override
    public boolean supportsDisplay() {
        return true;
    }

    /**
     * True unless setEnabled(false) was called (a demo device standing in for no device).
     */
    @Override
    public boolean supportsHttpStreaming() {
        return httpStreamingEnabled;
    }

    /**
     * Changes only the answer of supportsHttpStreaming; every other capability check stays fixed.
     */
    public void setEnabled(boolean enabled) {
        httpStreamingEnabled = enabled;
    }

	/**
	 * The capability string passed in is dropped, and getCapability always returns null.
	 */
	@Override
	public void setCapability(String cap){
	}

	@Override
	public String getCapability(){
		return null;
	}

	@Override
	public boolean supportsSplitScreen(){
		return false;
	}

	@Override
	public boolean supportMediaFileExtension(String extention) {
		return false;
	}

	@Override
	public boolean supportAd(){
		return false;
	}

	@Override
	public boolean supportH264Streaming(){
		return false;
	}

	@Override
	public boolean supportAVSplit(){
		return false;
	}

	@Override
	public boolean supportImageToH264(){
		return false;
	}

	@Override
	public boolean supportAACELD(){
		return false;
	}

	@Override
    protected DisplayApi createDisplayApi(DisplayApiBuilder displayApiBuilder) {
        return new DemoDisplayApi(displayApiBuilder);
    }
    @Override
    protected MediaPlayerApi createMediaPlayerApi(MediaPlayerApiBuilder mediaPlayerApiBuilder) {
        return new DemoMediaPlayerApi(mediaPlayerApiBuilder);
    }

    @Override
    protected AudioApi createAudioApi(AudioApiBuilder audioApiBuilder) {
        return null;
    }

    @Override
    protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder authorizationApiBuilder) {
        return null;
    }

    @Override
    protected MessageApi createMessageApi(MessageApiBuilder messageApiBuilder) {
        return null;
    }

    @Override
    public InetAddress getIpAddress() {
        return info.getAddress();
    }

    @Override
    public String getName() {
        return info.getName();
    }

    @Override
    public String getVendor() {
        return info.getVendor();
    }

    /**
     * Delegates to DemoInfo, which returns 0.
     */
    @Override
    public int describeContents() {
        return info.getContentDescription();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole parcel payload is DemoInfo's three fields, and the Parcel constructor reads
        // them back through DemoInfo.CREATOR.
        info.writeToParcel(dest,flags);
    }

    public static final Parcelable.Creator<DemoDeviceInfo> CREATOR = new Parcelable.Creator<DemoDeviceInfo>() {
        public DemoDeviceInfo createFromParcel(Parcel in) {
            return new DemoDeviceInfo(in);
        }

        public DemoDeviceInfo[] newArray(int size) {
            return new DemoDeviceInfo[size];
        }
    };

    public DemoDeviceInfo(Parcel in) {
        info=DemoInfo.CREATOR.createFromParcel(in);
    }

	/**
	 * Answers one key, compared without regard to case, with the fixed constant written as
	 * lowercase hex; every other key gives null. The key must not be null, because
	 * equalsIgnoreCase is called on it.
	 */
	@Override
	public String getParameter(String key) {
		if (key.equalsIgnoreCase("ezcast.service.android")) {
			return Long.toHexString(0x13B4CF);
		}
		return null;
	}
}
