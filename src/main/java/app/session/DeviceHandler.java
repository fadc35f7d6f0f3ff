/*
 * Base for per-protocol session handlers. Subclasses supply the URL type parameter, the service
 * map and the start sequence. This class runs the two remote schema requests and relays their
 * results to the owning Activity. The Activity receives notifications only if it implements
 * Callback; otherwise every notify call is dropped, and attach can rebind the callback later.
 */
package app.session;

import android.app.Activity;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.ezcast.imp.dlna.DlnaDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.helper.RemoteSchemaHelper;

import app.control.HttpTask;
import app.service2.ServiceBitmask.ServiceType;

import java.util.HashMap;

public abstract class DeviceHandler {
    /**
     * Implemented by the Activity that owns the session. onMessage, onDone and onError2 are called
     * by notifyMessage, notifyDone and notifyError respectively.
     */
    public interface Callback {
        void onMessage(String message);
        void onDone();
        void onError2(String message);
    }

    /** A page that waits for the connection's preparation (IEzVuActivity3 tells it when that is done). */
    public interface PreConnectListener {
        void onPreConnectComplete();
    }

    /**
     * This is null when the Activity does not implement Callback, and each notify method checks it
     * before calling out.
     */
    private Callback callback;

    public DeviceHandler(Activity activity) {
        if (activity instanceof Callback) {
            callback = (Callback) activity;
        }
    }

    /**
     * Only Google Cast and Pigeon devices return true. Every other type, an unknown type and null
     * all return false.
     */
    public static boolean supportsMediaControl(DeviceInfo device) {
        if (device instanceof GoogleCastDeviceInfo) {
            return true;
        } else if (device instanceof AndroidRxInfo) {
            return false;
        } else if (device instanceof PigeonDeviceInfo) {
            return true;
        } else if (device instanceof AirPlayDeviceInfo) {
            return false;
        } else if (device instanceof DlnaDeviceInfo) {
            return false;
        } else if (device instanceof DemoDeviceInfo) {
            return false;
        }

        return false;
    }

    public abstract String getDeviceClassName(DeviceInfo device);
    public abstract HashMap<ServiceType, String> getServices(DeviceInfo device);
    public abstract void start2(Activity activity, DeviceInfo device);
    /**
     * Does nothing here; subclasses may override it.
     */
    public void stop() {}
    public abstract String getUrlParameter(DeviceInfo device);
    public abstract boolean shouldShowRemote();

    public void loadServices(Activity activity, DeviceInfo device) {
        HttpTask.HttpTaskCallback callback = new HttpTask.HttpTaskCallback() {
            @Override
            public void onSuccess(String response) {
                // A successful schema response is passed on as a message, while a failure produces
                // no callback.
                DeviceHandler.this.notifyMessage(response);
            }

            @Override
            public void onFailure() {

            }
        };

        String parameter = getUrlParameter(device);
        RemoteSchemaHelper.fetchSchemaUrl(activity, callback, device, parameter);
    }

    public void loadFeatures(Activity activity, DeviceInfo device) {
        HttpTask.HttpTaskCallback callback = new HttpTask.HttpTaskCallback() {
            @Override
            public void onSuccess(String response) {
                // A successful update response is passed to the callback's onError2, while a
                // failure produces no callback.
                DeviceHandler.this.notifyError(response);
            }

            @Override
            public void onFailure() {

            }
        };

        String parameter = getUrlParameter(device);
        RemoteSchemaHelper.fetchUpdateJson(activity, callback, device, parameter);
    }

    protected void notifyMessage(String message) {
        if (callback == null)
            return;

        callback.onMessage(message);
    }

    protected void notifyDone() {
        if (callback == null)
            return;

        callback.onDone();
    }

    protected void notifyError(String message) {
        if (callback == null)
            return;

        callback.onError2(message);
    }

    /**
     * An Activity that does not implement Callback leaves the previous callback in place instead
     * of clearing it.
     */
    public void attach(Activity activity) {
        if (activity instanceof Callback) {
            callback = (Callback) activity;
        }
    }
}
