package device;

/**
 * The Bluetooth audio device a receiver reports in its description ("bluetooth" object); Gson
 * reads the field names as JSON keys.
 */
public class BluetoothDeviceInfo {
    private String bd_addr;
    private String name;

    public String getBd_addr() {
        return bd_addr;
    }

    public String getName() {
        return name;
    }
}
