/*
 * Parcelable holder for the demo device's address, vendor and name, wrapped by DemoDeviceInfo.
 * Values are filled through the setters after the no-argument constructor, or restored by the
 * Parcel constructor through CREATOR.
 */
package com.teltetix.iezvu.demo;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;

public class DemoInfo implements Parcelable {
    private InetAddress address;
    private String vendor;
    private String name;

    public DemoInfo() {

    }

    /**
     * Passes through to describeContents, so it returns 0.
     */
    public int getContentDescription() {
        return describeContents();
    }

    public int describeContents() {
        return 0;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVendor(){
        return this.vendor;
    }

    /**
     * Writes address, vendor, name in that order. The Parcel constructor reads them back in the
     * same order, so changing one side alone would swap the fields.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(address);
        dest.writeString(vendor);
        dest.writeString(name);
    }

    public static final Creator<DemoInfo> CREATOR = new Creator<DemoInfo>() {
        public DemoInfo createFromParcel(Parcel in) {
            return new DemoInfo(in);
        }

        public DemoInfo[] newArray(int size) {
            return new DemoInfo[size];
        }
    };

    public DemoInfo(Parcel in) {
        address=(InetAddress)in.readSerializable();
        vendor = in.readString();
        name = in.readString();
    }
}
