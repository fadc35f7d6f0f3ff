package com.teltetix.iezvu;

import android.content.Context;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MessageApi;
import com.teltetix.androidkit.ezcast.MessageApiBuilder;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receiver's remote-function channel: the receiver tells the phone which function page it
 * shows (EZCast, DLNA, Miracast, settings…) and when a function turns on or off, and asks for the
 * keyboard. Messages come over the receiver's MessageApi as JSON-RPC requests
 * "ezcast.function_changed" {function, status} and "ezcast.show_keyboard".
 */
public class RemoteDevice {
    /** Code switches on these ordinals (1 DLNA, 2 Miracast, 6 settings, 7 air setup, 8 advanced settings). */
    public enum DeviceFunction {
        EZ_CAST,
        DLNA,
        MIRACAST,
        EZ_AIR,
        EZ_MIRROR,
        WEB,
        SETTINGS,
        AIR_SETUP,
        ADVANCED_SETTINGS
    }

    public enum DeviceStatus {
        ON,
        OFF
    }

    /** Every user implements the callbacks it needs; the others do nothing. */
    public interface RemoteDeviceListener {
        default void onConnected(RemoteDevice device) {
        }

        default void onDisconnected(RemoteDevice device) {
        }

        default void onError(RemoteDevice device, Exception exception) {
        }

        default void onFunctionChanged(RemoteDevice device, DeviceFunction function) {
        }

        default void onFunctionStatusChanged(RemoteDevice device, DeviceFunction function, DeviceStatus status) {
        }

        /** The receiver asks for the phone's keyboard. */
        default void onDeviceChanged(RemoteDevice device) {
        }
    }

    private final CopyOnWriteArrayList<RemoteDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private MessageApi messageApi;
    private DeviceFunction function = DeviceFunction.EZ_CAST;
    private final DeviceInfo device;

    public RemoteDevice(DeviceInfo device, Context context) {
        this.device = device;
        messageApi = new MessageApiBuilder(EzCastSdk.getSharedSdk(), device)
                .setConnectionManager(new MessageApi.ConnectionManager() {
                    @Override
                    public void onConnectionFailed(Api api, Exception e) {
                        messageApi = null;
                        for (RemoteDeviceListener l : listeners) {
                            l.onError(RemoteDevice.this, e);
                        }
                    }

                    @Override
                    public void onDisconnect(MessageApi api) {
                        messageApi = null;
                        for (RemoteDeviceListener l : listeners) {
                            l.onDisconnected(RemoteDevice.this);
                        }
                    }
                })
                .setMessageListener(new MessageApi.MessageListener() {
                    @Override
                    public void onReceiveMessage(MessageApi api, String message) {
                        receive(message);
                    }
                })
                .build();
        messageApi.connect();
    }

    public void addListener(RemoteDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (messageApi != null) {
                listener.onConnected(this);
            }
        }
    }

    public void removeListener(RemoteDeviceListener listener) {
        listeners.remove(listener);
    }

    public DeviceFunction getFunction() {
        return function;
    }

    public DeviceInfo getDeviceInfo() {
        return device;
    }

    /** Asks the receiver to end the app's casting and turn on its Miracast (Wi-Fi Display) sink. */
    public void stopCasting() {
        setFunction(DeviceFunction.MIRACAST, "on");
    }

    /** Asks the receiver to turn Miracast off. */
    public void disconnect() {
        setFunction(DeviceFunction.MIRACAST, "off");
    }

    /** Asks which function the receiver shows; it answers with "ezcast.function_changed". */
    public void refresh() {
        if (messageApi != null) {
            messageApi.sendJSONRPC("{\"jsonrpc\":\"2.0\",\"method\":\"ezcast.get_function\",\"params\":{}}");
        }
    }

    private void setFunction(DeviceFunction changed, String status) {
        if (messageApi == null) {
            return;
        }
        try {
            JSONObject params = new JSONObject().put("function", changed.name()).put("status", status);
            messageApi.sendJSONRPC(new JSONObject().put("jsonrpc", "2.0").put("method", "ezcast.set_function").put("params", params).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void release() {
        listeners.clear();
        if (messageApi != null) {
            messageApi.disconnect();
            messageApi = null;
        }
    }

    private void receive(String data) {
        int colon = data.indexOf(':', "JSONRPC:".length());
        if (!data.startsWith("JSONRPC:") || colon < 0) {
            return;
        }
        try {
            JSONObject message = new JSONObject(data.substring(colon + 1));
            JSONObject params = message.optJSONObject("params");
            String method = message.optString("method");
            if (method.equals("ezcast.show_keyboard")) {
                for (RemoteDeviceListener l : listeners) {
                    l.onDeviceChanged(this);
                }
            } else if (method.equals("ezcast.function_changed") && params != null) {
                DeviceFunction changed = DeviceFunction.valueOf(params.getString("function"));
                DeviceStatus status = "off".equals(params.optString("status")) ? DeviceStatus.OFF : DeviceStatus.ON;
                if (status == DeviceStatus.ON && changed != function) {
                    function = changed;
                    for (RemoteDeviceListener l : listeners) {
                        l.onFunctionChanged(this, changed);
                    }
                }
                for (RemoteDeviceListener l : listeners) {
                    l.onFunctionStatusChanged(this, changed, status);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            for (RemoteDeviceListener l : listeners) {
                l.onError(this, e);
            }
        }
    }
}
