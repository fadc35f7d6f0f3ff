/*
 * Opens an AirPlayClient to an address, using the port of a matching AirPlay device that the
 * shared EzCast SDK has found, and forwards each error of the underlying connection to every
 * registered ErrorListener. The listener list is copy-on-write, so listeners can be added or
 * removed while an error is being delivered.
 */
package app.display;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;

import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;

import airplay.AirPlayClient;

/**
 * The AirPlay client of one receiver address, on the port its AirPlay service announced (7000
 * when it was not found); link errors go to the error listeners.
 */
public class DisplayClient extends AirPlayClient {
    private static final int AIRPLAY_PORT = 7000;

    public interface ErrorListener {
        void onError(Exception e);
    }

    private final CopyOnWriteArrayList<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    public DisplayClient(Context context, InetAddress address) {
        super(address, portOf(address));
        // Hooked once per client; each connection error reaches the listeners registered at that
        // moment.
        connection.addErrorListener((c, cause) -> {
            for (ErrorListener l : errorListeners) {
                l.onError(cause);
            }
        });
    }

    /**
     * Static because it runs before the superclass constructor. The first AirPlay device with an
     * equal address gives the port; without the SDK or a match, the result is 7000.
     */
    private static int portOf(InetAddress address) {
        EzCastSdk sdk = EzCastSdk.getSharedSdk();
        if (sdk != null) {
            for (DeviceInfo d : sdk.getDeviceFinder().getDevices()) {
                if (d instanceof AirPlayDeviceInfo && address.equals(d.getIpAddress())) {
                    return ((AirPlayDeviceInfo) d).getPort();
                }
            }
        }
        return AIRPLAY_PORT;
    }

    public void addErrorListener(ErrorListener l) {
        errorListeners.add(l);
    }

    public void removeErrorListener(ErrorListener l) {
        errorListeners.remove(l);
    }
}
