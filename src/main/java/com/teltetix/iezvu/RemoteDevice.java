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
        ADVANCED_SETTINGS,
        /** Functions the main screen's back handling names (after the receiver's ordinals). */
        WIFIAP_3G4G,
        MAIN,
        UNKNOWN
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
        connect();
    }

    /** Opens the channel when it is down (at first, after disconnect or a failure); callers use it open. */
    private void connect() {
        if (messageApi != null) {
            return;
        }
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

    /** Asks the receiver to end the app's casting and show its Miracast (Wi-Fi Display) sink. */
    public void stopCasting() {
        startMirror();
    }

    /** Asks which function the receiver shows; it answers with "ezcast.function_changed". */
    public void refresh() {
        notifyReceiver("ezcast.get_function", null);
    }

    /** Drops the channel to the receiver; the listeners stay, and the next message opens it again. */
    public void disconnect() {
        if (messageApi != null) {
            messageApi.disconnect();
            messageApi = null;
        }
    }

    /** Gives up the host role on the receiver. */
    public void stopHosting() {
        notifyReceiver("common.stop_hosting", null);
    }

    /** Tells the receiver that its network disk is open on the phone (or closed again). */
    public void onNetdiskOpened() {
        notifyReceiver("ezcast.netdisk", "open");
    }

    public void onNetdiskClosed() {
        notifyReceiver("ezcast.netdisk", "close");
    }

    // the receiver's function page: the phone asks it to leave, pause or resume its function, or
    // to open its Miracast or settings page
    public void stop() {
        notifyReceiver("ezcast.switch_function", DeviceFunction.EZ_CAST.name());
    }

    public void startMirror() {
        notifyReceiver("ezcast.switch_function", DeviceFunction.MIRACAST.name());
    }

    public void startSettings() {
        notifyReceiver("ezcast.switch_function", DeviceFunction.SETTINGS.name());
    }

    public void pause() {
        notifyReceiver("ezcast.pause_function", function.name());
    }

    public void resume() {
        notifyReceiver("ezcast.resume_function", function.name());
    }

    private void notifyReceiver(String method, String status) {
        connect();
        if (messageApi == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("jsonrpc", "2.0");
            message.put("method", method);
            if (status != null) {
                message.put("params", new JSONObject().put("status", status));
            }
            messageApi.sendJSONRPC(message.toString());
        } catch (JSONException e) {
            // a fixed message: cannot fail
        }
    }

    public void release() {
        listeners.clear();
        if (messageApi != null) {
            messageApi.disconnect();
            messageApi = null;
        }
    }

    /** The remote's D-pad and keys: "ezcast.remote_key" {key}. */
    public void moveUp() {
        sendRequest("ezcast.remote_key", "key", "up");
    }

    public void moveDown() {
        sendRequest("ezcast.remote_key", "key", "down");
    }

    public void moveLeft() {
        sendRequest("ezcast.remote_key", "key", "left");
    }

    public void moveRight() {
        sendRequest("ezcast.remote_key", "key", "right");
    }

    public void pressOk() {
        sendRequest("ezcast.remote_key", "key", "ok");
    }

    public void pressBack() {
        sendRequest("ezcast.remote_key", "key", "back");
    }

    /** A typed character for the receiver's text field: "ezcast.remote_input" {code}; -1 is backspace. */
    public void sendKey(int code) {
        sendRequest("ezcast.remote_input", "code", code);
    }

    public void sendKey(char c) {
        sendKey((int) c);
    }

    /** A JSON-RPC 2.0 request with one parameter; dropped when the channel cannot be opened. */
    private void sendRequest(String method, String name, Object value) {
        connect();
        if (messageApi == null) {
            return;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("jsonrpc", "2.0");
            request.put("method", method);
            request.put("params", new JSONObject().put(name, value));
            request.put("id", 1);
            messageApi.sendJSONRPC(request.toString());
        } catch (JSONException e) {
            // a fixed request always builds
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
