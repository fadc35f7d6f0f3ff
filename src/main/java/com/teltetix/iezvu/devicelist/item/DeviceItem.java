/*
 * Base for an entry in the device list, wrapping an arbitrary device object. Subclasses supply the
 * names, icon, password need and connect behaviour, and may install address and version providers.
 * Equality and hashing go by display name, so two items wrapping different objects with the same
 * display name count as the same entry.
 */
package com.teltetix.iezvu.devicelist.item;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;

public abstract class DeviceItem {
    private Object device;
    private AddressProvider addressProvider;
    private VersionProvider versionProvider;

    abstract public void connect(Context context, DeviceListener listener);

    abstract public boolean requiresPassword();

    abstract public String getDisplayName();

    abstract public String getDeviceName();

    /**
     * Returns an empty string when no address provider has been installed; getVersion below does
     * the same without a version provider.
     */
    public String getAddress() {
        return (addressProvider != null) ? addressProvider.getAddress() : "";
    }

    public String getVersion() {
        return (versionProvider != null) ? versionProvider.getVersion() : "";
    }

    /**
     * Returns false whenever the other item's display name is null, even if this item's name is
     * null too.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj instanceof DeviceItem) {
            DeviceItem other = (DeviceItem)obj;
            if (other.getDisplayName() != null) {
                return other.getDisplayName().equals(getDisplayName());
            }
        }
        return false;
    }

    /**
     * Hashes the same display name that equals compares. A null display name throws
     * NullPointerException here.
     */
    @Override
    public int hashCode() {
        return getDisplayName().hashCode();
    }

    abstract public int getIconRes();

    public Object getDevice() {
        return device;
    }

    protected void setAddressProvider(AddressProvider addressProvider) {
        this.addressProvider = addressProvider;
    }
    protected void setVersionProvider(VersionProvider provider) {
        this.versionProvider = provider;
    }


    public DeviceItem(Object device) {
        this.device = device;
    }

    /**
     * A connect attempt ends in onDeviceReady with the resolved device, or in onError with a
     * ConnectError from ScanResultDeviceItem.
     */
    public interface DeviceListener {
        void onDeviceReady(DeviceInfo deviceInfo);
        void onError(ScanResultDeviceItem.ConnectError error);
    }

    public interface AddressProvider {
        public String getAddress();
    }

    public interface VersionProvider {
        public String getVersion();
    }
}
