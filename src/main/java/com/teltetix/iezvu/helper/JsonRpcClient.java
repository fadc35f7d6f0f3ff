/*
 * Keeps one JSON-RPC session with a single device over a MessageApi connection: it sends requests,
 * matches the device's replies to them and answers the device's own requests. Each tracked
 * outgoing request takes the next id from nextRequestId and records the expected RpcMethod in
 * pendingRequests, so dispatchMessage can route the reply by id; incoming requests are routed by
 * their "method" name through methodsByName. Incoming text arrives in the listener built by
 * createMessageApi, loses its "JSONRPC:<version>:" prefix in parseMessage, is decrypted when the
 * version is 3 and a session key exists, and then goes to a handle method. Handle methods may
 * reply, update shared state such as role, services or the session key, and notify listener or
 * secondaryListener. A one-second heartbeat runs on the handler from construction until release;
 * create replaces any earlier instance.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MessageApi;
import com.teltetix.androidkit.ezcast.MessageApiBuilder;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.StandbyImageUtils;
import app.util2.AppRestarter;
import app.util.Logger;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.activity.EzCastPreferenceActivity;
import com.teltetix.iezvu.service.ServiceBitmask.ServiceType;
import com.teltetix.iezvu.widget.StreamWidget;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRpcClient {
    private static final String TAG = JsonRpcClient.class.getSimpleName();
    /**
     * Static, so it is shared by whichever instance is current; the constructor sets it and
     * release clears it.
     */
    private static DeviceInfo device = null;
    /**
     * Overwritten by parseMessage from each incoming message's prefix; a value of 3 with a
     * non-empty session key makes incoming payloads get decrypted.
     */
    private static int protocolVersion = 2;
    /**
     * Rewritten by parseMessage as "<protocolVersion>.0" (prefix 3 gives "3.0") and written into
     * every outgoing envelope, so the device's last message sets the version of our next one.
     */
    private static String jsonrpcVersion = "2.0";
    /**
     * Used only to decrypt the "key" field of the set_device_description reply into sessionKey.
     */
    private static String cipherKey = "CIPHER_KEY_PLACEHOLDER";
    /**
     * Empty means messages are sent and read unencrypted; handleSetDeviceDescriptionResponse fills
     * it and release empties it, so each new client starts in plain mode.
     */
    private static String sessionKey = "";
    private static JsonRpcClient instance = null;
    /**
     * Passed to MessageApi.sendJSONRPC with every message: 6 for plain text, 7 once a session key
     * is set, which also makes sendMessage encrypt.
     */
    private int messageVersion = 6;
    /**
     * Maps the id of each outgoing tracked request to the method its reply belongs to;
     * resolveMethod removes an entry when the reply arrives, and entries for replies that never
     * arrive stay here.
     */
    private HashMap<Integer, RpcMethod> pendingRequests = null;
    private HashMap<String, RpcMethod> methodsByName = null;
    /**
     * Advanced after each tracked request and also reserved for each StreamRequestReply, so an
     * answer later sent through that reply has an id of its own.
     */
    private int nextRequestId = 0;
    private String role = "";
    private MessageApi messageApi = null;
    private ClientListener listener = null;
    /**
     * Gets the fullscreen stream events; listener gets the normal stream events as well as
     * services-ready and disconnect.
     */
    private ClientListener secondaryListener = null;
    private Context context = null;
    /**
     * Filled only by handleGetServiceResponse, which clears it first.
     */
    private HashMap<ServiceType, String> services = null;
    private Handler handler = null;
    private HeartbeatTask heartbeatTask = new HeartbeatTask();

    /**
     * The order matters: registerMethods runs before connect so early incoming requests can be
     * resolved by name, and the handler exists before the heartbeat is posted. new Handler() binds
     * to the calling thread's Looper, so this must run on a thread that has one.
     */
    private JsonRpcClient(DeviceInfo info, Context context) {
        this.pendingRequests = new HashMap<Integer, RpcMethod>();
        this.services = new HashMap<ServiceType, String>();
        this.context = context;
        device = info;
        handler = new Handler();
        registerMethods();
        messageApi = createMessageApi(info, context);
        if (null != messageApi)
            messageApi.connect();
        // The first heartbeat runs at once; HeartbeatTask then reposts itself every second.
        handler.post(heartbeatTask);
    }

    /**
     * Releasing the old instance stops its heartbeat and disconnects it, and clears the static
     * device and session key before the new constructor sets device again.
     */
    public static JsonRpcClient create(DeviceInfo info, Context context) {
        if (null != instance)
            instance.release();
        instance = new JsonRpcClient(info, context);
        return instance;
    }

    /**
     * Returns null before the first create; after release it still returns the released instance.
     */
    public static JsonRpcClient getInstance() {
        return instance;
    }

    /**
     * Ends the session for this instance. Any later send finds messageApi null and does nothing.
     */
    public void release() {
        if (null != messageApi) {
            messageApi.disconnect();
            messageApi = null;
        }

        if (null != handler) {
            handler.removeCallbacks(heartbeatTask);
            handler = null;
        }
        // StreamRequestReply checks this field for null before removing callbacks, so answers sent
        // after release do not touch the heartbeat.
        heartbeatTask = null;
        device = null;
        sessionKey = "";
    }

    public void setListener(ClientListener listener) {
        this.listener = listener;
    }

    public void setSecondaryListener(ClientListener listener) {
        secondaryListener = listener;
    }

    public void sendSetDeviceDescription() {
        sendDeviceDescription();
    }

    public void sendRequestStream() {
        sendRequestStreamMessage();
    }

    public void sendRequestStreamFullScreen() {
        sendRequestStreamFullScreenMessage();
    }

    public void sendCancelRequestStream() {
        sendCancelRequestStreamMessage();
    }

    public String getRole() {
        return role;
    }

    /**
     * Returns the live map, not a copy, so a caller sees it cleared and refilled on each
     * get_service reply.
     */
    public HashMap<ServiceType, String> getServices() {
        return services;
    }

    // A reply is matched by its pending request id, a request by its method name
    private RpcMethod resolveMethod(JSONObject response) {
        // Removing the id means a reply resolves only once; a message without an id, or with an id
        // that is not pending, falls through to the name lookup below.
        try {
            int id = response.getInt("id");
            if (pendingRequests.containsKey(new Integer(id))) {
                RpcMethod method = pendingRequests.remove(new Integer(id));
                return  method;
            }
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }

        try {
            String method = response.getString("method");
            if (null != method) {
                // A name not registered in registerMethods gives null, and dispatchMessage then
                // drops the message.
                return methodsByName.get(method);
            }
        }
        catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }

        return null;
    }

    private void dispatchMessage(JSONObject message) {
        // Stays true when the message has no id, so id-less messages are treated as requests.
        boolean isRequest = true;
        try {
            // This check must come before resolveMethod, which removes the pending id; if the
            // order were swapped, every reply would look like a request. For example, with id 4
            // pending, isRequest becomes false and resolveMethod then removes 4.
            int id = message.getInt("id");
            isRequest = !pendingRequests.containsKey(new Integer(id));
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }

        RpcMethod method = resolveMethod(message);
        if (null != method) {
            switch (method) {
                case RPC_METHOD_ASSIGN_ROLE:
                    handleAssignRole(message);
                    break;
                case RPC_METHOD_GET_DEVICE_DESCROPTION:
                    // The name is registered, but its messages get no handling or reply.
                    break;
                case RPC_METHOD_SET_DEVICE_DESCROPTION:
                    handleSetDeviceDescriptionResponse(message);
                    break;
                case RPC_METHOD_GET_SERVICE:
                    handleGetServiceResponse(message);
                    break;
                case RPC_METHOD_DISCONNECT:
                    handleDisconnect(message);
                    break;
                case RPC_METHOD_ASK_REQUEST_STREAM:
                    handleAskRequestStream(message);
                    break;
                case RPC_METHOD_CANCEL_REQUEST_STREAM:
                    handleCancelRequestStreamResponse(message, isRequest);
                    break;
                case RPC_METHOD_ANSWER_REQUEST_STREAM:
                    handleAnswerRequestStream(message, isRequest);
                    break;
                case RPC_METHOD_REQUEST_STREAM:
                    handleRequestStreamResponse(message);
                    break;
                case RPC_METHOD_REQUEST_STREAM_FULLSCREEN:
                    handleRequestStreamFullScreenResponse(message);
                    break;
                case RPC_METHOD_ASK_REQUEST_STREAM_FULLSCREEN:
                    handleAskRequestStreamFullScreen(message);
                    break;
                case RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN:
                    handleAnswerRequestStreamFullScreen(message, isRequest);
                    break;
                case RPC_METHOD_DISCONNECT_ALL:
                    handleDisconnectAll(message);
                    break;
                case RPC_METHOD_WAIT_REQUEST_STREAM:
                    handleWaitRequestStream(message);
                    break;
                default:
                    Logger.warn(TAG, "I don't care");
                    break;
            }
        }
    }

    /**
     * Tracked under its id so the reply reaches handleDisconnectAll; the id is incremented only
     * after the send, so the id in the JSON and the map key are the same value.
     */
    public void sendDisconnectAll(){
        Logger.debug(TAG, "sendDisconnectAll");
        JSONObject request = new JSONObject();
        try {
            request.put("jsonrpc", jsonrpcVersion);
            request.put("method", "common.disconnect_all");
            request.put("id", nextRequestId);
            pendingRequests.put(new Integer(nextRequestId), RpcMethod.RPC_METHOD_DISCONNECT_ALL);
            sendMessage(messageVersion, request);
            ++nextRequestId;
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }
    }

    private void handleDisconnectAll(JSONObject message) {
        Logger.debug(TAG, "handleDisconnect, got json content =" + message.toString());
    }
    /**
     * The split count and position default to 1 when missing, and the same values go both to
     * DisplayPosition and to the authorization request. No JSON reply is sent for this request,
     * and a missing params object only prints the stack trace.
     */
    private void handleWaitRequestStream(JSONObject message) {
        try {
            JSONObject params = message.getJSONObject("params");
            int splitnum = params.optInt("splitnum", 1);
            int position = params.optInt("position", 1);
            DisplayPosition.setSplitCount(splitnum);
            DisplayPosition.setPosition(position);
            MediaPlayerManager.getInstance().getDisplayApi().requestAuthorization(new AuthorizationApi.AuthorizationListener() {
                @Override
                public void authorizationIsGranted(AuthorizationApi authorizationApi, int i, int i2) {
                    // On grant, the rejected flag is cleared before the start-streaming image from
                    // the raw resources is sent to the display.
                    DisplayPosition.setRejected(false);

                    InputStream stream = StandbyImageUtils.openStandByImage(context, R.raw.ezcast_startstreaming, "adverImage", "com.teltetix.remote.WifiDisplayFragment.standByImageResID");
                    MediaPlayerManager.getInstance().getDisplayApi().sendImage(stream, 0L);
                }

                @Override
                public void authorizationIsDenied(AuthorizationApi authorizationApi, AuthorizationApi.AuthorizationListener.DeniedReason deniedReason) {
                    // On denial, the user sees a toast and the media player manager handles the
                    // failure.
                    Toast.makeText(context, "Projection fail", Toast.LENGTH_SHORT).show();
                    MediaPlayerManager.getInstance().handleProjectionFailed();
                }
            },splitnum,position );
        }catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    private void handleAnswerRequestStreamFullScreen(JSONObject message, boolean isRequest) {
        Logger.debug(TAG, "handleAnswerRequesStreamFullScreen, got json content =" +  message.toString());
        // Runs only when the device sends this as a request; the device's reply to our own
        // fullscreen answer arrives with isRequest false and is ignored.
        if (isRequest) {
            try {
                JSONObject params = message.getJSONObject("params");
                String result = params.getString("result");
                JSONObject response = new JSONObject();
                response.put("jsonrpc", jsonrpcVersion);
                response.put("result", 0);
                // The id is echoed with opt; if it is missing, org.json put with a null value
                // leaves the key out, so the ack has no id.
                response.put("id", message.opt("id"));
                sendMessage(messageVersion, response);
                if (null != secondaryListener)
                    secondaryListener.onStreamResult(result);
            } catch (JSONException e) {
                Logger.error(TAG, "" + e.toString());
            }
        }
    }

    /**
     * The device asks whether a source may stream fullscreen, and a reply is always sent at once:
     * "deny" under do-not-disturb, otherwise "allow" when auto-allow is on, otherwise "wait".
     */
    private void handleAskRequestStreamFullScreen(JSONObject message) {
        try {
            JSONObject params = message.getJSONObject("params");
            String hostname = params.getString("hostname");
            String ipAddr = params.getString("ip_address");

            JSONObject response = new JSONObject();
            response.put("jsonrpc", jsonrpcVersion);
            response.put("id", message.getInt("id"));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ip_address", ipAddr);
            if( EzCastPreferenceActivity.isDoNotDisturb(context) ) {
                jsonObject.put("result", "deny");
            }else if( EzCastPreferenceActivity.isDoNotDisturb(context)==false && EzCastPreferenceActivity.isAutoAllow(context)) {
                jsonObject.put("result", "allow");
            }
            else {
                // On "wait", the final decision comes later through the StreamRequestReply given
                // to secondaryListener; without a secondaryListener, "wait" is sent and no id is
                // reserved.
                jsonObject.put("result", "wait");
                if (null != secondaryListener) {
                    secondaryListener.onStreamRequest(hostname, ipAddr, new StreamRequestReply(ipAddr, nextRequestId));
                    ++nextRequestId;
                }
            }
            // The reply's result is an object such as {"ip_address": ..., "result": "wait"}, sent
            // under the device's own id.
            response.put("result", jsonObject);
            sendMessage(messageVersion, response);
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }
    }

    private void handleRequestStreamFullScreenResponse(JSONObject message) {
        Logger.debug(TAG, "handleRequestStreamResponseFullScreen, got json content =" + message.toString());
        try {
            // The verdict sits one level down, in result.result; a missing field throws and only
            // logs, so secondaryListener is not called.
            JSONObject result = message.getJSONObject("result");
            String resp = result.getString("result");
            if (null != secondaryListener)
                secondaryListener.onStreamResult(resp);
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }
    }

    /**
     * Same decision as handleAskRequestStreamFullScreen, but the pending answer goes to listener
     * and is later sent through StreamRequestReply.answerRequestStream.
     */
    private void handleAskRequestStream(JSONObject message) {
        try {
            JSONObject params = message.getJSONObject("params");
            String hostname = params.getString("hostname");
            String ipAddr = params.getString("ip_address");

            JSONObject response = new JSONObject();
            response.put("jsonrpc", jsonrpcVersion);
            response.put("id", message.getInt("id"));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ip_address", ipAddr);
            if( EzCastPreferenceActivity.isDoNotDisturb(context) ) {
                jsonObject.put("result", "deny");
            }
            else if( EzCastPreferenceActivity.isDoNotDisturb(context)==false && EzCastPreferenceActivity.isAutoAllow(context)){
                jsonObject.put("result", "allow");
            }
            else {
                jsonObject.put("result", "wait");
                if (null != listener) {
                    listener.onStreamRequest(hostname, ipAddr, new StreamRequestReply(ipAddr, nextRequestId));
                    ++nextRequestId;
                }
            }

            response.put("result", jsonObject);

            sendMessage(messageVersion, response);
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }
    }

    /**
     * The role must be stored before sendGetService runs, because that request sends the role in
     * its params; the device's assign_role is acked with result 0 first.
     */
    private void handleAssignRole(JSONObject message) {
        Logger.debug(TAG, "handleAssignRole, got json content =" +  message.toString());
        try {
            JSONObject params = message.getJSONObject("params");
            role = params.getString("role");
            DisplayPosition.setRole(role);
            int id = message.getInt("id");
            JSONObject response = new JSONObject();
            response.put("jsonrpc", jsonrpcVersion);
            response.put("result", 0);
            response.put("id", id);
            sendMessage(messageVersion, response);
            sendGetService();
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }
    }

    /**
     * Mirrors handleAnswerRequestStreamFullScreen for the normal stream, notifying listener
     * instead of secondaryListener.
     */
    private void handleAnswerRequestStream(JSONObject message, boolean isRequest) {
        Logger.debug(TAG, "handleAnswerRequesStream, got json content =" +  message.toString());
        if (isRequest) {
            try {
                JSONObject params = message.getJSONObject("params");
                String result = params.getString("result");
                JSONObject response = new JSONObject();
                response.put("jsonrpc", jsonrpcVersion);
                response.put("result", 0);
                response.put("id", message.opt("id"));
                sendMessage(messageVersion, response);
                if (null != listener)
                    listener.onStreamResult(result);
            } catch (JSONException e) {
                Logger.error(TAG, "" + e.toString());
            }
        }
    }

    /**
     * Only reports the reason code and the "message" field to listener; the connection itself is
     * left open.
     */
    private void handleDisconnect(JSONObject message) {
        Logger.debug(TAG, "handleDisconnect, got json content =" +  message.toString());
        try {
            JSONObject params = message.getJSONObject("params");
            int reason = params.getInt("reason");
            String hostNmae = params.getString("message");
            if (null != listener)
                listener.onDisconnected(reason, hostNmae);
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }
    }

    /**
     * Sent through sendJsonRpc, which calls the MessageApi overload without a version and never
     * encrypts; the reply to this request is what can supply the session key.
     */
    public void sendDeviceDescription() {
        Logger.debug(TAG, "sendSetDeviceDescription");
        JSONObject request = new JSONObject();
        try {
            request.put("jsonrpc", jsonrpcVersion);
            request.put("method", "common.set_device_description");

            // JSONObject.quote escapes the host name, so quotes in it cannot break the JSON; with
            // version 2 and host name Room the params are
            // {"capability":{"host_control":{"version":2}},"hostname":"Room"}.
            String description = String.format(
                    "{\"capability\": {\"host_control\": {\"version\": %d}},\"hostname\": " +
                            "%s}", DisplayPosition.getHostControlVersion(), JSONObject.quote(EzCastPreferenceActivity.getHostName(context)));
            request.put("params", new JSONObject(description));
            request.put("id", nextRequestId);
            pendingRequests.put(new Integer(nextRequestId), RpcMethod.RPC_METHOD_SET_DEVICE_DESCROPTION);
            sendJsonRpc(request);
            ++nextRequestId;
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }
    }

    private void handleSetDeviceDescriptionResponse(JSONObject response) {
        Logger.debug(TAG, "handleSetDeviceDescriptionResponse, got json content =" + response.toString());
        // When the reply has no result object, both the host-control version and messageVersion
        // stay as they were.
        JSONObject result = response.optJSONObject("result");
        String key = "";
        if (result != null) {
            JSONObject capability = result.optJSONObject("capability");
            if (capability != null) {
                JSONObject hostControl = capability.optJSONObject("host_control");
                    if (hostControl != null) {
                        // A host_control object without a version stores 1; when host_control
                        // itself is missing, the stored version is left unchanged.
                        int version = hostControl.optInt("version", 1);
                        DisplayPosition.setHostControlVersion(version);
                    }
            }
            // A session key switches outgoing messages to the encrypted version 7
            key = result.optString("key");
            // optString returns "" for a missing key, so a reply without a key sets plain version
            // 6.
            if (false == key.isEmpty()) {
                // The received key is decrypted with cipherKey; the result becomes the key that
                // sendMessage and the receive path use for this session.
                sessionKey = AppUtils.decrypt(key, cipherKey, "AES/CBC/PKCS5Padding");
                messageVersion = 7;
            } else {
                messageVersion = 6;
            }
        }
    }

    /**
     * Called only after a role is assigned; the country is the default locale's code, which is
     * empty for a locale without a country.
     */
    private void sendGetService() {
        Logger.debug(TAG, "sendGetService");
        JSONObject request = new JSONObject();
        try {
            request.put("jsonrpc", jsonrpcVersion);
            request.put("method", "common.get_service");
            JSONObject params = new JSONObject();
            params.put("role", role);
            params.put("os", "android");
            params.put("country", Locale.getDefault().getCountry());
            request.put("params", params);
            request.put("id", nextRequestId);
            pendingRequests.put(new Integer(nextRequestId), RpcMethod.RPC_METHOD_GET_SERVICE);
            sendMessage(messageVersion, request);
            ++nextRequestId;
        } catch (JSONException e) {
            Logger.error(TAG, "" + e);
        }
    }

    private void handleGetServiceResponse(JSONObject response) {
        Logger.debug(TAG, "handleGetServiceResponse, got json content =" + response.toString());
        // Cleared before parsing, so a reply without a result still leaves an empty map and
        // onServicesReady still fires.
        services.clear();
        JSONObject result=null;
        try {
            result = response.getJSONObject("result");
        } catch (JSONException e) {
            Logger.error(TAG, "handleGetServiceResponse, json content =" + response.toString());
            Logger.error(TAG, "" + e);
        }
        if(null == result){
            Logger.error(TAG, "Waht a fucking Dongle!!");
        }
        // Each ServiceType is looked up by its service name; types absent from the result, or
        // whose value cannot be read as a string, are left out of the map.
        for (int i = 0; i < ServiceType.values().length; ++i) {
            String serviceValue = null;
            try {
                String key = ServiceType.values()[i].getServiceName();
                if (null != result && result.has(key))
                    serviceValue = result.getString(key);
            } catch (JSONException e) {
                Logger.error(TAG, "" + e);
            }

            if (null != serviceValue)
                services.put(ServiceType.values()[i],serviceValue);

            // Below API 21 the screencast entry is removed on each pass, so it is never in the
            // final map on those devices.
            if (Build.VERSION.SDK_INT < 21) {
                if (services.containsKey(ServiceType.SERVICE_SCREENCAST))
                    services.remove(ServiceType.SERVICE_SCREENCAST);
            }
        }
        if (null != listener)
            listener.onServicesReady();
    }

    /**
     * The reply routes by id to handleRequestStreamResponse, which passes the nested result string
     * to listener.
     */
    private void sendRequestStreamMessage() {
        Logger.debug(TAG, "sendRequestStream");
        JSONObject request = new JSONObject();
        try {
            request.put("jsonrpc", jsonrpcVersion);
            request.put("method", "common.request_stream");
            request.put("id", nextRequestId);
            pendingRequests.put(new Integer(nextRequestId), RpcMethod.RPC_METHOD_REQUEST_STREAM);
            sendMessage(messageVersion, request);
            ++nextRequestId;
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }
    }

    /**
     * The reply routes by id to handleRequestStreamFullScreenResponse, which reports to
     * secondaryListener instead.
     */
    private void sendRequestStreamFullScreenMessage() {
        Logger.debug(TAG, "sendRequestStreamFullScreen");
        JSONObject request = new JSONObject();
        try {
            request.put("jsonrpc", jsonrpcVersion);
            request.put("method", "common.request_stream_fullscreen");
            request.put("id", nextRequestId);
            pendingRequests.put(new Integer(nextRequestId), RpcMethod.RPC_METHOD_REQUEST_STREAM_FULLSCREEN);
            sendMessage(messageVersion, request);
            ++nextRequestId;
        }
        catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }
    }
    private void handleRequestStreamResponse(JSONObject response) {
        Logger.debug(TAG, "handleRequestStreamResponse, got json content =" + response.toString());
        try {
            JSONObject result = response.getJSONObject("result");
            String resp = result.getString("result");
            if (null != listener)
                listener.onStreamResult(resp);
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }
    }

    private void sendCancelRequestStreamMessage() {
        Logger.debug(TAG, "sendCancelRequestStream");
        JSONObject cancelRequest = new JSONObject();
        try {
            cancelRequest.put("jsonrpc", jsonrpcVersion);
            cancelRequest.put("method", "common.cancel_request_stream");
            cancelRequest.put("id", nextRequestId);
            pendingRequests.put(new Integer(nextRequestId), RpcMethod.RPC_METHOD_CANCEL_REQUEST_STREAM);
            // Incrementing before the send has the same effect as incrementing after it, because
            // the request already holds the old id.
            ++nextRequestId;
            sendMessage(messageVersion, cancelRequest);
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }
    }

    /**
     * When the device itself sends a cancel, the client replies by sending its own tracked cancel
     * request rather than an ack, then stops streaming and detaches the widget. A reply to our own
     * cancel (isRequest false) does nothing.
     */
    private void handleCancelRequestStreamResponse(JSONObject response,boolean isRequest) {
        Logger.debug(TAG, "handlesendCancelRequestStreamResponse, got json content =" + response.toString());
        try {
            if (isRequest) {
                JSONObject cancelRequest = new JSONObject();
                cancelRequest.put("jsonrpc", jsonrpcVersion);
                cancelRequest.put("method", "common.cancel_request_stream");
                cancelRequest.put("id", nextRequestId);
                pendingRequests.put(new Integer(nextRequestId), RpcMethod.RPC_METHOD_CANCEL_REQUEST_STREAM);
                sendMessage(messageVersion, cancelRequest);
                ++nextRequestId;

                MediaPlayerManager.getInstance().stopStreaming(context);
                MediaPlayerManager.getInstance().setWidget((StreamWidget) null);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }
    }

    /**
     * Has no id, so it is never recorded in pendingRequests and any reply cannot be matched to it
     * by id.
     */
    private void sendHeartbeat() {
        Logger.debug(TAG, "sentHeartbeat");
        try {
            JSONObject heartbeat = new JSONObject();
            heartbeat.put("jsonrpc", jsonrpcVersion);
            heartbeat.put("method", "heartbeat");
            sendMessage(messageVersion, heartbeat);
        } catch (JSONException e) {
            Logger.error(TAG, "" + e.toString());
        }
    }

    private void sendJsonRpc(JSONObject json) {
        if (null != messageApi && null != json)
            messageApi.sendJSONRPC(json.toString());
    }

    /**
     * When messageApi is null (after release or a connection reset) the message is dropped.
     * Version 7 with an empty session key is sent as plain text but still marked 7.
     */
    private void sendMessage(int version, JSONObject message) {
        if (null != messageApi && null != message) {
            String m = message.toString();
            if (7 == version && !sessionKey.isEmpty()) {
                Logger.debug(TAG, "before encrypt: " + m);

                // Only the encrypted text m is sent; the decrypt on the next lines feeds only the
                // debug log.
                m = AppUtils.encrypt(m, sessionKey, "AES/CBC/PKCS5Padding");
                Logger.debug(TAG, "after encrypt: " + m);
                String s = AppUtils.decrypt(m, sessionKey, "AES/CBC/PKCS5Padding");
                Logger.debug(TAG, "after decrypt: " + s);
            }
            messageApi.sendJSONRPC(version, m);
        }
    }

    /**
     * Both a failed connection and a disconnect only drop messageApi; nothing here reconnects, and
     * the heartbeat keeps running but each send is dropped.
     */
    private MessageApi createMessageApi(DeviceInfo device, Context context) {
        MessageApi messageApi = new MessageApiBuilder(EzCastSdk.getSharedSdk(), device)
                .setConnectionManager(new MessageApi.ConnectionManager() {
                    @Override
                    public void onConnectionFailed(Api api, Exception e) {
                        resetConnection();
                    }

                    @Override
                    public void onDisconnect(MessageApi messageApi) {
                        resetConnection();
                    }
                })
                .setMessageListener(new MessageApi.MessageListener() {
                    @Override
                    public void onReceiveMessage(MessageApi messageApi, String data) {
                        // Data not starting with "JSONRPC" is ignored.
                        if (data.startsWith("JSONRPC")) {
                            data = parseMessage(data);
                            if (null == data)
                                return;
                            try {
                                // parseMessage has already set protocolVersion from this message's
                                // own prefix, so the prefix of each message decides whether it
                                // gets decrypted.
                                if (3 == protocolVersion && false == sessionKey.isEmpty())
                                    data = AppUtils.decrypt(data, sessionKey, "AES/CBC/PKCS5Padding");
                                JSONObject message = new JSONObject(data);
                                dispatchMessage(message);
                            } catch (JSONException e) {
                                Logger.error(TAG, "" + e.toString());
                            }
                        }
                    }
                })
                .build();

        return messageApi;
    }

    private void resetConnection() {
        if (messageApi != null) {
            messageApi.disconnect();
            messageApi = null;
        }
    }

    // Messages look like "JSONRPC:<version>:<json>"; the json part may itself contain ':'
    private static String parseMessage(String data) {
        // For example "JSONRPC:2:{\"a\":\"b:c\"}" splits into five parts; part 1 gives version 2
        // and jsonrpcVersion "2.0", and parts 2 onward are passed to AppRestarter.join with ':' to
        // rebuild the json text.
        String jsonContent = null;
        String[] contents = data.split(":");
        // split drops trailing empty strings, so "JSONRPC:2:" yields two parts and returns null; a
        // version that is not a number also returns null, and the listener then drops the message.
        if (contents.length >= 3) {
            try {
                protocolVersion = Integer.valueOf(contents[1]);
            } catch (NumberFormatException e) {
                Logger.error(TAG, "" + e.toString());
                return null;
            }
            jsonrpcVersion = String.format("%d.0", protocolVersion);
            jsonContent = AppRestarter.join(Arrays.asList(Arrays.copyOfRange(contents, 2, contents.length)), ":");
        }

        return jsonContent;
    }

    /**
     * The keys must match the wire method names exactly, and the device's
     * "common.waiting_request_stream" maps to the wait handler.
     */
    private void registerMethods() {
        methodsByName = new HashMap<String, RpcMethod>();
        methodsByName.put("common.assign_role", RpcMethod.RPC_METHOD_ASSIGN_ROLE);
        methodsByName.put("common.get_device_description", RpcMethod.RPC_METHOD_GET_DEVICE_DESCROPTION);
        methodsByName.put("common.set_device_description", RpcMethod.RPC_METHOD_SET_DEVICE_DESCROPTION);
        methodsByName.put("common.get_service", RpcMethod.RPC_METHOD_GET_SERVICE);
        methodsByName.put("common.disconnect", RpcMethod.RPC_METHOD_DISCONNECT);
        methodsByName.put("common.ask_request_stream", RpcMethod.RPC_METHOD_ASK_REQUEST_STREAM);
        methodsByName.put("common.cancel_request_stream", RpcMethod.RPC_METHOD_CANCEL_REQUEST_STREAM);
        methodsByName.put("common.answer_request_stream", RpcMethod.RPC_METHOD_ANSWER_REQUEST_STREAM);
        methodsByName.put("common.request_stream", RpcMethod.RPC_METHOD_REQUEST_STREAM);
        methodsByName.put("common.request_stream_fullscreen", RpcMethod.RPC_METHOD_REQUEST_STREAM_FULLSCREEN);
        methodsByName.put("common.ask_request_stream_fullscreen", RpcMethod.RPC_METHOD_ASK_REQUEST_STREAM_FULLSCREEN);
        methodsByName.put("common.answer_request_stream_fullscreen", RpcMethod.RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN);
        methodsByName.put("common.disconnect_all", RpcMethod.RPC_METHOD_DISCONNECT_ALL);
        methodsByName.put("common.waiting_request_stream",RpcMethod.RPC_METHOD_WAIT_REQUEST_STREAM);
    }

    /**
     * The task reposts itself before sending, so the one-second cadence continues even if a send
     * fails. It stops only when release or a "fullscreen" answer removes it, and only the
     * constructor posts it.
     */
    private class HeartbeatTask implements Runnable {
        public void run() {
            handler.postDelayed(this, 1000);
            sendHeartbeat();
        }
    }

    /**
     * These values are the entries of both methodsByName and pendingRequests, and dispatchMessage
     * switches on them.
     */
    private enum RpcMethod {
        RPC_METHOD_ASSIGN_ROLE,
        RPC_METHOD_GET_DEVICE_DESCROPTION,
        RPC_METHOD_SET_DEVICE_DESCROPTION,
        RPC_METHOD_GET_SERVICE,
        RPC_METHOD_DISCONNECT,
        RPC_METHOD_ASK_REQUEST_STREAM,
        RPC_METHOD_CANCEL_REQUEST_STREAM,
        RPC_METHOD_ANSWER_REQUEST_STREAM,
        RPC_METHOD_REQUEST_STREAM,
        RPC_METHOD_REQUEST_STREAM_FULLSCREEN,
        RPC_METHOD_ASK_REQUEST_STREAM_FULLSCREEN,
        RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN,
        RPC_METHOD_DISCONNECT_ALL,
        RPC_METHOD_WAIT_REQUEST_STREAM,
    }

    public interface ClientListener {
        void onServicesReady();
        /**
         * Called only when neither do-not-disturb nor auto-allow decides the request; the
         * implementer answers later through requestReply.
         */
        void onStreamRequest(String sourceName, String sourceIp, StreamRequestReply requestReply);
        void onStreamResult(String result);
        void onDisconnected(int reason, String hostName);
    }

    /**
     * Inner class, so it sends through the outer instance and uses its jsonrpcVersion,
     * messageVersion, handler and pendingRequests at the time of the answer. The requestId was
     * reserved from nextRequestId when the ask arrived.
     */
    public final class StreamRequestReply {
        private String ipAddress = null;
        private int requestId = 0;

        public StreamRequestReply(String ipAddress, int requestId) {
            this.ipAddress = ipAddress;
            this.requestId = requestId;
        }

        /**
         * Sends the final answer as a new request under the reserved id; the device's reply then
         * routes to handleAnswerRequestStream with isRequest false and is ignored.
         */
        public void answerRequestStream(String result) {
            try {
                JSONObject answerAskRequest = new JSONObject();
                answerAskRequest.put("jsonrpc", jsonrpcVersion);
                answerAskRequest.put("id", requestId);
                answerAskRequest.put("method", "common.answer_request_stream");
                JSONObject params = new JSONObject();
                params.put("result", result);
                params.put("ip_address", ipAddress);
                answerAskRequest.put("params", params);

                // The answer "fullscreen" stops the heartbeat, and only the constructor posts it
                // again, so it stays stopped for this client. The null checks cover a client that
                // was already released.
                if (result.equals("fullscreen") && handler != null && heartbeatTask != null) {
                    handler.removeCallbacks(heartbeatTask);
                }
                pendingRequests.put(new Integer(requestId), RpcMethod.RPC_METHOD_ANSWER_REQUEST_STREAM);
                sendMessage(messageVersion, answerAskRequest);
            } catch (JSONException e) {
                Logger.error(TAG, "" + e.toString());
            }
        }

        /**
         * Same as answerRequestStream, but for the fullscreen method; the reply routes to
         * handleAnswerRequestStreamFullScreen with isRequest false.
         */
        public void answerRequestStreamFullScreen(String result) {
            try {
                JSONObject answerAskRequestFullScreen = new JSONObject();
                answerAskRequestFullScreen.put("jsonrpc", jsonrpcVersion);
                answerAskRequestFullScreen.put("id", requestId);
                answerAskRequestFullScreen.put("method", "common.answer_request_stream_fullscreen");
                JSONObject params = new JSONObject();
                params.put("result", result);
                params.put("ip_address", ipAddress);
                answerAskRequestFullScreen.put("params", params);

                if (result.equals("fullscreen") && handler != null && heartbeatTask != null) {
                    handler.removeCallbacks(heartbeatTask);
                }

                // Registered before the send so that, with a reply arriving on the same thread,
                // the id is already pending when it comes back.
                pendingRequests.put(new Integer(requestId), RpcMethod.RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN);
                sendMessage(messageVersion, answerAskRequestFullScreen);
            } catch (JSONException e) {
                Logger.error(TAG, "" + e.toString());
            }
        }
    }
}
