/*
 * Fetches the multi-room device list from one cast receiver over the SDK's message channel. The
 * constructor builds the MessageApi, wires connection events and incoming messages back into this
 * object, and connects at once. requestDevices marks the pending request as GET and sends a
 * JSON-RPC call. The next reply goes through handleResponse, which parses it into DeviceItems for
 * the Listener or reports failure, then clears the mode so later messages are ignored.
 */
package com.teltetix.iezvu.multiroom;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MessageApi;
import com.teltetix.androidkit.ezcast.MessageApiBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiRoomLoader {
    /**
     * Records which request the next incoming message answers; UNKNOWN means none is pending.
     */
    private enum Mode {
        GET,
        SET,
        UNKNOWN
    }

    private Listener listener;
    private MessageApi api;
    private Mode mode = Mode.UNKNOWN;

    public MultiRoomLoader(DeviceInfo device, final Listener listener) {
        this.listener = listener;

        api = new MessageApiBuilder(EzCastSdk.getSharedSdk(), device)
                .setConnectionManager(new MessageApi.ConnectionManager() {
                    @Override
                    public void onConnectionFailed(Api api, Exception error) {
                        if (MultiRoomLoader.this.api != null) {
                            MultiRoomLoader.this.api.disconnect();
                        }
                        if (listener != null) {
                            // String.valueOf turns a null error into the text "null" instead of
                            // throwing.
                            listener.onFailed(String.valueOf(error));
                        }
                    }

                    @Override
                    public void onDisconnect(MessageApi api) {
                        if (MultiRoomLoader.this.api != null) {
                            MultiRoomLoader.this.api.disconnect();
                        }
                    }
                })
                .setMessageListener(new MessageApi.MessageListener() {
                    @Override
                    public void onReceiveMessage(MessageApi api, String message) {
                        handleResponse(message);
                    }
                })
                .build();
        api.connect(); // the link the request goes over: nothing else opens it
    }

    /**
     * Builds an object with jsonrpc "2.0", the common.get_multiroom_devices method and id 1; the
     * id is always 1, so the mode field, not the id, decides how a reply is handled.
     */
    private static JSONObject buildGetDevicesRequest() {
        JSONObject request = new JSONObject();
        try {
            request.put("jsonrpc", "2.0");
            request.put("method", "common.get_multiroom_devices");
            request.put("id", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    private void handleResponse(String data) {
        // With no listener the reply is dropped and mode is not reset.
        if (listener != null) {
            switch (mode) {
                // Example: for "JSONRPC:2.0:{...}" the search for ':' starts at index 8, finds it
                // at 11, and parsing begins at 12 with '{'; with no colon past the prefix indexOf
                // gives -1, so the whole string is parsed, fails, and onFailed gets the raw data.
                case GET:
                    // the SDK hands a reply as "JSONRPC:<version>:<json>"
                    ArrayList<DeviceItem> list = parseDevices(data.substring(data.indexOf(':', "JSONRPC:".length()) + 1));
                    if (list != null) {
                        listener.onDevicesLoaded(list);
                    } else {
                        listener.onFailed(data);
                    }
                    break;
                case SET:
                    listener.onFailed(data);
                    break;
                case UNKNOWN:
                    break;
            }
            // Reset after every handled reply so unsolicited messages land in UNKNOWN and are
            // ignored until the next request.
            mode = Mode.UNKNOWN;
        }
    }

    /**
     * Returns null when the text is not JSON or lacks a "result" array; an empty array gives an
     * empty list, which the dialog shows as an empty list rather than a failure.
     */
    private static ArrayList<DeviceItem> parseDevices(String data) {
        try {
            JSONObject obj = new JSONObject(data);
            JSONArray array = obj.getJSONArray("result");
            ArrayList<DeviceItem> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(new DeviceItem(array.getJSONObject(i)));
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface Listener {
        void onDevicesLoaded(ArrayList<DeviceItem> devices);
        void onFailed(String error);
    }

    public void requestDevices() {
        // Set before sending so a reply arriving immediately is already handled as GET.
        mode = Mode.GET;
        JSONObject obj = buildGetDevicesRequest();
        api.sendJSONRPC(obj.toString());
    }

    public void disconnect() {
        api.disconnect();
    }

    public static class DeviceItem {
        String hostName;
        String name;
        boolean selected;

        public DeviceItem() {
            this.hostName = "";
            this.name = "";
            this.selected = false;
        }

        /**
         * deviceid is read but not kept; if it or any later key is missing, the exception stops
         * assignment, leaving the remaining fields at null or false, and the item is still added
         * to the list.
         */
        public DeviceItem(JSONObject obj) {
            try {
                obj.getString("deviceid");
                this.hostName = obj.getString("hostname");
                this.name = obj.getString("name");
                this.selected = obj.getBoolean("selected");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
