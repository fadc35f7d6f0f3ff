/*
 * Concrete base for network receivers identified by name, host and port, plus a sorted parameter
 * map from which the vendor and the capability list are read. Fields are parcelled in a fixed
 * order that the Parcel constructor reads back. Two instances are equal when they have the same
 * class, host and port, whatever their names or parameters.
 */
package com.teltetix.androidkit.ezcast.imp;

import android.os.Parcel;

import com.teltetix.androidkit.ezcast.AudioApi;
import com.teltetix.androidkit.ezcast.AudioApiBuilder;
import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApiBuilder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;
import com.teltetix.androidkit.ezcast.MessageApi;
import com.teltetix.androidkit.ezcast.MessageApiBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;

/**
 * A receiver with an address, a link port and announced parameters. By default it offers only a
 * media player; kinds that offer more override the create methods.
 */
public abstract class LanDeviceInfo extends DeviceInfo {
    protected final String name;
    protected final String host;
    protected final int port;
    /**
     * A TreeMap sorted by natural key order, so a null key in the constructor's map makes it
     * throw.
     */
    protected final Map<String, String> parameters = new TreeMap<>();

    protected LanDeviceInfo(String name, String host, int port, Map<String, String> parameters) {
        this.name = name;
        this.host = host;
        this.port = port;
        // Copies the entries, so later changes to the caller's map do not affect this device.
        this.parameters.putAll(parameters);
    }

    /**
     * Must read in the same order writeToParcel writes: name, host, port, count, then each key and
     * value pair.
     */
    protected LanDeviceInfo(Parcel in) {
        name = in.readString();
        host = in.readString();
        port = in.readInt();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            parameters.put(in.readString(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeInt(parameters.size());
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVendor() {
        return getParameter("vendor");
    }

    @Override
    public InetAddress getIpAddress() {
        try {
            // A host name may need a lookup here; an unresolvable host yields null instead of an
            // exception.
            return host != null ? InetAddress.getByName(host) : null;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public int getPort() {
        return port;
    }

    @Override
    public String getParameter(String key) {
        return parameters.get(key);
    }

    @Override
    public String getCapability() {
        return getParameter("caps");
    }

    @Override
    protected DisplayApi createDisplayApi(DisplayApiBuilder builder) {
        return null;
    }

    @Override
    protected AudioApi createAudioApi(AudioApiBuilder builder) {
        return null;
    }

    @Override
    protected AuthorizationApi createAuthorizationApi(AuthorizationApiBuilder builder) {
        return null;
    }

    @Override
    protected MessageApi createMessageApi(MessageApiBuilder builder) {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null host into "null", so two devices of the same class with null
        // hosts and equal ports compare equal.
        return o != null && o.getClass() == getClass() && String.valueOf(((LanDeviceInfo) o).host).equals(host)
                && ((LanDeviceInfo) o).port == port;
    }

    @Override
    public int hashCode() {
        // Uses the same host and port as equals; e.g. host "a" (hash 97) and port 7 gives 97*31+7
        // = 3014.
        return String.valueOf(host).hashCode() * 31 + port;
    }
}
