package discovery;

/**
 * Something that finds devices for the device list (receivers on the LAN, Wi-Fi scan results) and
 * reports them as rows to its listener.
 */
public interface DeviceSource {
    void setListener(DeviceEventListener listener);

    void start();

    void stop();

    void release();
}
