/*
 * Keeps one JSON-RPC session with a receiver over its MessageApi and turns its traffic into
 * listener callbacks. obtainInstance builds a gateway, which connects and starts a heartbeat on
 * the main looper. Requests sent with an id are recorded in pendingRequests so that receive and
 * dispatch can route each reply to onReply by method name, while requests from the receiver are
 * switched on their own method. A device-description reply carrying a key switches sending to
 * version 7 encryption, and an assigned role triggers common.get_service, whose reply fills the
 * service map. A dropped connection or destroy stops the heartbeat and clears messageApi, after
 * which send does nothing.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MessageApi;
import com.teltetix.androidkit.ezcast.MessageApiBuilder;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.activity.EzCastPreferenceActivity;
import com.teltetix.iezvu.model.ClientInfo;
import com.teltetix.iezvu.model.ClientsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;
import device.BluetoothDeviceInfo;

/**
 * Host control on a shared receiver: the newer form of JsonRpcClient, on the same JSON-RPC
 * protocol over the receiver's MessageApi ("JSONRPC:&lt;version&gt;:&lt;json&gt;" in, version 6
 * plain or 7 encrypted with the session key out, the device description sent plain first, a
 * heartbeat every second). The receiver assigns a role ("host" or "guest"); the host answers the
 * guests' stream requests, a guest asks to stream and hears the answer. One gateway per connected
 * receiver; obtainInstance replaces the previous one.
 */
public class HostControlGateway {
    private static final String TAG = HostControlGateway.class.getSimpleName();
    /**
     * Used both to encrypt outgoing messages and to decrypt incoming ones and the session key,
     * through AppUtils.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /** The key the receiver's session key arrives encrypted with (JsonRpcClient's value). */
    private static final String CIPHER_KEY = "CIPHER_KEY_PLACEHOLDER";
    /**
     * Replaced only under the class lock, in obtainInstance and in destroy.
     */
    private static HostControlGateway instance;

    public interface HostControlListener {
        void onServiceUpdated();

        /**
         * Gets reason 0 with the exception's message (or empty) when the link fails or closes, or
         * the receiver's own reason and message on common.disconnect.
         */
        void onDisconnect2(int reason, String message);

        /**
         * image is the Base64-decoded picture sent by the receiver, or null when it sent none.
         */
        void onAskRequestStream(String hostname, String ip, byte[] image, StreamRequestResponder responder);

        void onRequestStreamAnswer(String answer);
    }

    public interface OtaConfigListener {
        void onOtaConfig(String config);
    }

    public interface ClientsInfoListener {
        void onClientsInfo(ClientsInfo info);
    }

    public interface RoleListener {
        void onRoleChanged(String role);
    }

    private final Context context;
    private final DeviceInfo device;
    /**
     * The heartbeat is posted here, so it runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list, so a callback that adds or removes a listener while the dispatch loops
     * iterate does not throw ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<HostControlListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * One-shot waiters: copied before they are called and cleared after the OTA reply arrives.
     */
    private final List<OtaConfigListener> otaConfigListeners = new ArrayList<>();
    /**
     * Request id to method name; an entry leaves when its reply arrives, so an unanswered request
     * stays here.
     */
    private final HashMap<Integer, String> pendingRequests = new HashMap<>();
    private final HashMap<String, String> services = new HashMap<>();
    private HostControlListener fullScreenListener;
    private ClientsInfoListener clientsInfoListener;
    private RoleListener roleListener;
    private MessageApi messageApi;
    /**
     * Taken from the prefix of each incoming message; jsonrpcVersion follows it.
     */
    private int protocolVersion = 2;
    private String jsonrpcVersion = "2.0";
    /**
     * Stays 6 until a device-description reply carries a key, then 7.
     */
    private int messageVersion = 6;
    /**
     * Empty means messages go plain in both directions.
     */
    private String sessionKey = "";
    private int nextRequestId = 0;
    private String role = "";
    private String otaConfigData;
    private String themeUrl = "";
    private boolean bluetoothA2dp;
    private BluetoothDeviceInfo bluetoothDevice;
    /**
     * Set on the first get_service reply; until then getServiceMap returns null.
     */
    private boolean servicesReady;

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            // Rescheduled before sending, so the beat continues every 1000 ms even while send
            // drops messages; only removeCallbacks stops it. Heartbeats carry no id and never
            // enter pendingRequests.
            handler.postDelayed(this, 1000);
            send(request("heartbeat", null, false));
        }
    };

    private HostControlGateway(DeviceInfo device, Context context) {
        this.device = device;
        this.context = context;
        // Failure and disconnect both go to dropConnection with reason 0; each incoming text goes
        // to receive.
        messageApi = new MessageApiBuilder(EzCastSdk.getSharedSdk(), device)
                .setConnectionManager(new MessageApi.ConnectionManager() {
                    @Override
                    public void onConnectionFailed(Api api, Exception e) {
                        dropConnection(0, e.getMessage());
                    }

                    @Override
                    public void onDisconnect(MessageApi api) {
                        dropConnection(0, "");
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
        // The first heartbeat runs on the next turn of the main looper, then every second.
        handler.post(heartbeat);
    }

    /** The gateway of this receiver, made (and the previous one destroyed) when it is another. */
    public static synchronized HostControlGateway obtainInstance(DeviceInfo device, Context context) {
        // Reuse needs an equal device and a live messageApi; after dropConnection has nulled it,
        // the next call builds a new gateway even for the same receiver.
        if (instance != null && instance.device != null && instance.device.equals(device) && instance.messageApi != null) {
            return instance;
        }
        if (instance != null) {
            // The old gateway's added listeners are dropped, so callers must add theirs to the
            // returned gateway.
            instance.destroy();
        }
        instance = new HostControlGateway(device, context);
        return instance;
    }

    /**
     * Null before the first obtainInstance and after destroy; instance() returns the same field.
     */
    public static HostControlGateway getInstance() {
        return instance;
    }

    public static HostControlGateway instance() {
        return instance;
    }

    public void destroy() {
        // Only the added listeners are cleared; the full-screen, clients-info and role listeners
        // stay set on this object.
        handler.removeCallbacks(heartbeat);
        if (messageApi != null) {
            messageApi.disconnect();
            messageApi = null;
        }
        listeners.clear();
        synchronized (HostControlGateway.class) {
            // Cleared only while this is still the current gateway, so destroying a replaced one
            // leaves its successor in place.
            if (instance == this) {
                instance = null;
            }
        }
    }

    public void addListener(HostControlListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(HostControlListener listener) {
        listeners.remove(listener);
    }

    /** Receives the full-screen stream requests and answers (the other callbacks go to addListener's). */
    public void setFullScreenListener(HostControlListener listener) {
        // One listener only; a later call replaces it and null turns the full-screen callbacks
        // off.
        fullScreenListener = listener;
    }

    public void setClientsInfoListener(ClientsInfoListener listener) {
        clientsInfoListener = listener;
    }

    public void setRoleListener(RoleListener listener) {
        roleListener = listener;
    }

    public String getRole() {
        return role;
    }

    /** The services the receiver offers, by service name (as common.get_service answers); null until then. */
    public HashMap<String, String> getServiceMap() {
        // The live map, cleared and refilled on each get_service reply.
        return servicesReady ? services : null;
    }

    public String getThemeUrl() {
        return themeUrl;
    }

    public boolean isBluetoothA2dp() {
        return bluetoothA2dp;
    }

    public BluetoothDeviceInfo getBluetoothDevice() {
        return bluetoothDevice;
    }

    /** The receiver's OTA configuration JSON, null until fetched. */
    public String getOtaConfigData() {
        return otaConfigData;
    }

    public void addOtaConfigListener(OtaConfigListener listener) {
        // No duplicate check: a listener added twice is called twice.
        otaConfigListeners.add(listener);
    }

    public void fetchOtaConfig() {
        send(request("common.get_ota_config", null, true));
    }

    /** Answers at once when the configuration is known, else after fetching it. */
    public void requestOtaConfig(OtaConfigListener listener) {
        // While unknown, every call sends another fetch; the first reply serves every waiting
        // listener.
        if (otaConfigData != null) {
            listener.onOtaConfig(otaConfigData);
            return;
        }
        addOtaConfigListener(listener);
        fetchOtaConfig();
    }

    // ---- requests ----

    /** Sent plain under the default version: the session key only comes in its reply. */
    public void updateDeviceDescription() {
        JSONObject params = new JSONObject();
        try {
            // Advertises host-control version 2; the receiver's own version comes back in the
            // reply.
            params.put("capability", new JSONObject().put("host_control", new JSONObject().put("version", 2)));
            params.put("hostname", EzCastPreferenceActivity.getHostName(context));
        } catch (JSONException e) {
            Logger.error(TAG, "" + e);
        }
        JSONObject request = request("common.set_device_description", params, true);
        // Uses the one-argument sendJSONRPC, bypassing send's version number and encryption.
        if (messageApi != null) {
            messageApi.sendJSONRPC(request.toString());
        }
    }

    public void sendSetDeviceDescription() {
        updateDeviceDescription();
    }

    public void requestStream() {
        send(request("common.request_stream", null, true));
    }

    public void requestStreamFullScreen() {
        send(request("common.request_stream_fullscreen", null, true));
    }

    public void cancelRequestStream() {
        send(request("common.cancel_request_stream", null, true));
    }

    public void cancelRequest() {
        cancelRequestStream();
    }

    /** Asks the receiver to make this phone the host. */
    public void startHosting() {
        send(request("common.start_hosting", null, true));
    }

    public void sendDisconnectAll() {
        send(request("common.disconnect_all", null, true));
    }

    public void sendGetAllClientsInfo() {
        send(request("common.get_all_clients_info", null, true));
    }

    public void sendPromoteGuestToHost(ClientInfo client) {
        // clientParams identifies the client by its unique identifier and IP address.
        send(request("common.promote_guest_to_host", clientParams(client), true));
    }

    public void sendDisconnectSpecificClient(ClientInfo client) {
        send(request("common.disconnect_client", clientParams(client), true));
    }

    public void sendRaiseClientToStream(ClientInfo client, int splitCount, int position) {
        JSONObject params = clientParams(client);
        try {
            // For example a two-way split with this client in place 1 adds splitnum 2 and position
            // 1.
            params.put("splitnum", splitCount).put("position", position);
        } catch (JSONException e) {
            Logger.error(TAG, "" + e);
        }
        send(request("common.raise_client_to_stream", params, true));
    }

    public void sendSetOtaReady(String firmwareUrl) {
        JSONObject params = new JSONObject();
        try {
            params.put("url", firmwareUrl);
        } catch (JSONException e) {
            Logger.error(TAG, "" + e);
        }
        send(request("common.set_ota_ready", params, true));
    }

    public void increaseAudioLatency() {
        send(request("common.increase_audio_latency", null, true));
    }

    public void decreaseAudioLatency() {
        send(request("common.decrease_audio_latency", null, true));
    }

    private JSONObject clientParams(ClientInfo client) {
        JSONObject params = new JSONObject();
        try {
            params.put("unique_identifier", client.getUnique_identifier());
            params.put("ip_address", client.getIp_address());
        } catch (JSONException e) {
            Logger.error(TAG, "" + e);
        }
        return params;
    }

    /**
     * With withId the method is recorded under the current id, which then advances: the first two
     * such requests get ids 0 and 1.
     */
    private JSONObject request(String method, JSONObject params, boolean withId) {
        JSONObject request = new JSONObject();
        try {
            // Echoes the version of the last incoming message; "2.0" until one arrives.
            request.put("jsonrpc", jsonrpcVersion);
            request.put("method", method);
            if (params != null) {
                request.put("params", params);
            }
            if (withId) {
                request.put("id", nextRequestId);
                pendingRequests.put(nextRequestId, method);
                ++nextRequestId;
            }
        } catch (JSONException e) {
            Logger.error(TAG, "" + e);
        }
        return request;
    }

    /**
     * Echoes the incoming request's id; result may be a number such as 0 or a JSON object.
     */
    private void reply(int id, Object result) {
        JSONObject response = new JSONObject();
        try {
            response.put("jsonrpc", jsonrpcVersion);
            response.put("id", id);
            response.put("result", result);
        } catch (JSONException e) {
            Logger.error(TAG, "" + e);
        }
        send(response);
    }

    /** Version 7 with a session key is encrypted; anything else goes plain under its version. */
    private void send(JSONObject message) {
        if (messageApi == null) {
            return;
        }
        String m = message.toString();
        // Encrypted only when both hold: version 7 and a non-empty session key.
        if (messageVersion == 7 && !sessionKey.isEmpty()) {
            m = AppUtils.encrypt(m, sessionKey, TRANSFORMATION);
        }
        messageApi.sendJSONRPC(messageVersion, m);
    }

    // ---- incoming ----

    /** "JSONRPC:&lt;version&gt;:&lt;json&gt;"; version 3 with a session key is encrypted. */
    private void receive(String data) {
        if (!data.startsWith("JSONRPC:")) {
            return;
        }
        // Searching from index 8 skips the prefix's own colon: "JSONRPC:3:{...}" finds the colon
        // at 9, so the version is "3" and the JSON starts at 10.
        int colon = data.indexOf(':', 8);
        if (colon < 0) {
            return;
        }
        try {
            protocolVersion = Integer.parseInt(data.substring(8, colon));
        } catch (NumberFormatException e) {
            Logger.error(TAG, "" + e);
            return;
        }
        // For example version 3 becomes "3.0", used in every later request and reply.
        jsonrpcVersion = String.format(Locale.US, "%d.0", protocolVersion);
        String json = data.substring(colon + 1);
        // Incoming text is decrypted only under version 3, independent of the version 7 used for
        // sending.
        if (protocolVersion == 3 && !sessionKey.isEmpty()) {
            json = AppUtils.decrypt(json, sessionKey, TRANSFORMATION);
        }
        try {
            dispatch(new JSONObject(json));
        } catch (JSONException e) {
            Logger.error(TAG, "" + e);
        }
    }

    /** A reply is matched by its pending id, a request by its method name. */
    private void dispatch(JSONObject message) throws JSONException {
        // A message with an id and no method is a reply; unknown or already answered ids are
        // dropped.
        if (message.has("id") && !message.has("method")) {
            String method = pendingRequests.remove(message.getInt("id"));
            if (method != null) {
                onReply(method, message);
            }
            return;
        }
        String method = message.optString("method");
        JSONObject params = message.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        // -1 when the message has no id; the default branch then sends no reply, while the named
        // cases reply whatever the id.
        int id = message.optInt("id", -1);
        switch (method) {
            case "common.assign_role":
                // The role is stored, mirrored to DisplayPosition, acknowledged and reported
                // before common.get_service is asked with it.
                role = params.optString("role");
                DisplayPosition.setRole(role);
                reply(id, 0);
                if (roleListener != null) {
                    roleListener.onRoleChanged(role);
                }
                sendGetService();
                break;
            case "common.ask_request_stream":
                askRequestStream(id, params, false);
                break;
            case "common.ask_request_stream_fullscreen":
                askRequestStream(id, params, true);
                break;
            case "common.answer_request_stream":
                reply(id, 0);
                notifyAnswer(params.optString("result"), false);
                break;
            case "common.answer_request_stream_fullscreen":
                reply(id, 0);
                notifyAnswer(params.optString("result"), true);
                break;
            case "common.disconnect":
                // Listeners are told, but the heartbeat and messageApi stay as they are; only
                // dropConnection clears them.
                for (HostControlListener l : listeners) {
                    l.onDisconnect2(params.optInt("reason"), params.optString("message"));
                }
                break;
            case "common.cancel_request_stream":
                reply(id, 0);
                // A receiver-side cancel reaches the listeners as the answer "cancel".
                notifyAnswer("cancel", false);
                break;
            default:
                if (id >= 0) {
                    reply(id, 0);
                }
                break;
        }
    }

    private void onReply(String method, JSONObject message) {
        JSONObject result = message.optJSONObject("result");
        switch (method) {
            case "common.set_device_description":
                onDeviceDescription(result);
                break;
            case "common.get_service":
                // Cleared first, so services missing from the new reply disappear; each value is
                // stored as text via optString.
                services.clear();
                if (result != null) {
                    Iterator<String> keys = result.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        services.put(key, result.optString(key));
                    }
                }
                servicesReady = true;
                for (HostControlListener l : listeners) {
                    l.onServiceUpdated();
                }
                break;
            case "common.request_stream":
                if (result != null) {
                    notifyAnswer(result.optString("result"), false);
                }
                break;
            case "common.request_stream_fullscreen":
                if (result != null) {
                    notifyAnswer(result.optString("result"), true);
                }
                break;
            case "common.get_ota_config":
                // An object result is kept as its JSON text; any other result is kept as its
                // string form.
                otaConfigData = (result != null) ? result.toString() : message.optString("result");
                // Iterating a copy means a listener added during a callback is not called now; the
                // clear after makes every waiter one-shot.
                for (OtaConfigListener l : new ArrayList<>(otaConfigListeners)) {
                    l.onOtaConfig(otaConfigData);
                }
                otaConfigListeners.clear();
                break;
            case "common.get_all_clients_info":
                if (clientsInfoListener != null) {
                    // A missing result object reaches the listener as null.
                    clientsInfoListener.onClientsInfo(result == null ? null : new Gson().fromJson(result.toString(), ClientsInfo.class));
                }
                break;
            default:
                break;
        }
    }

    /** A session key (encrypted with CIPHER_KEY) switches the outgoing messages to version 7. */
    private void onDeviceDescription(JSONObject result) {
        if (result == null) {
            return;
        }
        JSONObject capability = result.optJSONObject("capability");
        if (capability != null) {
            JSONObject hostControl = capability.optJSONObject("host_control");
            if (hostControl != null) {
                // Defaults to 1 when the receiver's host_control block has no version.
                DisplayPosition.setHostControlVersion(hostControl.optInt("version", 1));
            }
            bluetoothA2dp = capability.optBoolean("bluetooth_a2dp", false);
        }
        JSONObject bluetooth = result.optJSONObject("bluetooth");
        if (bluetooth != null) {
            bluetoothDevice = new Gson().fromJson(bluetooth.toString(), BluetoothDeviceInfo.class);
        }
        themeUrl = result.optString("theme_url", "");
        String key = result.optString("key");
        // An empty or absent key sets version 6, so sending goes plain; the earlier session key
        // itself is kept.
        if (!key.isEmpty()) {
            sessionKey = AppUtils.decrypt(key, CIPHER_KEY, TRANSFORMATION);
            messageVersion = 7;
        } else {
            messageVersion = 6;
        }
    }

    private void sendGetService() {
        JSONObject params = new JSONObject();
        try {
            params.put("role", role);
            params.put("os", "android");
            // The country is the phone's default locale country, for example "US".
            params.put("country", Locale.getDefault().getCountry());
        } catch (JSONException e) {
            Logger.error(TAG, "" + e);
        }
        send(request("common.get_service", params, true));
    }

    /**
     * The always-deny preference wins over always-allow; otherwise the answer is "wait" and the
     * listener decides later through the responder.
     */
    private void askRequestStream(int id, JSONObject params, boolean fullScreen) throws JSONException {
        String hostname = params.optString("hostname");
        String ip = params.optString("ip_address");
        String image = params.optString("image");
        JSONObject result = new JSONObject().put("ip_address", ip);
        // Do-not-disturb is checked first, so it denies even when auto-allow is also on.
        if (EzCastPreferenceActivity.isDoNotDisturb(context)) {
            result.put("result", "deny");
        } else if (EzCastPreferenceActivity.isAutoAllow(context)) {
            result.put("result", "allow");
        } else {
            result.put("result", "wait");
        }
        // The receiver gets this reply before any listener runs; with "wait" the host's decision
        // follows later as a separate request through the responder.
        reply(id, result);
        if (result.getString("result").equals("wait")) {
            byte[] imageData = image.isEmpty() ? null : Base64.decode(image, Base64.NO_WRAP);
            StreamRequestResponder responder = new StreamRequestResponder(ip);
            // Full-screen asks go only to the full-screen listener; plain asks go to every added
            // listener.
            if (fullScreen) {
                if (fullScreenListener != null) {
                    fullScreenListener.onAskRequestStream(hostname, ip, imageData, responder);
                }
            } else {
                for (HostControlListener l : listeners) {
                    l.onAskRequestStream(hostname, ip, imageData, responder);
                }
            }
        }
    }

    private void notifyAnswer(String answer, boolean fullScreen) {
        // Same routing as the asks: full-screen answers to the single full-screen listener, others
        // to every added listener.
        if (fullScreen) {
            if (fullScreenListener != null) {
                fullScreenListener.onRequestStreamAnswer(answer);
            }
            return;
        }
        for (HostControlListener l : listeners) {
            l.onRequestStreamAnswer(answer);
        }
    }

    private void dropConnection(int reason, String message) {
        handler.removeCallbacks(heartbeat);
        // Nulling messageApi turns send into a no-op and makes obtainInstance build a new gateway;
        // listeners are kept, unlike destroy.
        messageApi = null;
        for (HostControlListener l : listeners) {
            l.onDisconnect2(reason, message == null ? "" : message);
        }
    }

    /** The host's answer to one guest's request: "allow", "deny", "wait" or "fullscreen". */
    public final class StreamRequestResponder {
        /**
         * Every answer carries this guest's IP so the receiver knows which request it settles.
         */
        private final String ipAddress;

        StreamRequestResponder(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public void sendAnswerRequestStream(String result) {
            answer("common.answer_request_stream", result);
        }

        public void sendAnswerRequestStreamFullScreen(String result) {
            answer("common.answer_request_stream_fullscreen", result);
        }

        /** Answering "fullscreen" stops the heartbeat, as in JsonRpcClient. */
        private void answer(String method, String result) {
            JSONObject params = new JSONObject();
            try {
                params.put("result", result);
                params.put("ip_address", ipAddress);
            } catch (JSONException e) {
                Logger.error(TAG, "" + e);
            }
            if ("fullscreen".equals(result)) {
                // The heartbeat is posted only in the constructor, so after this it stays off for
                // the life of this gateway.
                handler.removeCallbacks(heartbeat);
            }
            // Sent with an id; its reply matches no case in onReply and is only removed from
            // pendingRequests.
            send(request(method, params, true));
        }
    }
}
