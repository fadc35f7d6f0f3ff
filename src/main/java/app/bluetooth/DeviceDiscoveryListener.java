/*
 * Callbacks of one Bluetooth search: each device found with its signal strength, errors, and the
 * end.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

/** What a Bluetooth search reports. */
public interface DeviceDiscoveryListener {
    void onDeviceFound(BluetoothDevice device, int rssi);

    void onDiscoveryError(String description);

    void onDiscoveryFinished();
}
