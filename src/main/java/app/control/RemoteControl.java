/*
 * Sends fixed JSON-RPC 2.0 remote-control commands to one device over a message link that the
 * constructor opens. Each public command names a method string, builds the request and sends it. A
 * connection failure or a disconnect makes the link disconnect itself, and incoming messages are
 * ignored.
 */
package app.control;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MessageApi;
import com.teltetix.androidkit.ezcast.MessageApiBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteControl {

    /**
     * Set once in the constructor; the connection callbacks disconnect through it.
     */
    private MessageApi messageApi;

    /**
     * connect runs only after build has assigned messageApi, so the connection callbacks find the
     * field set.
     */
    public RemoteControl(DeviceInfo device) {
        messageApi = new MessageApiBuilder(EzCastSdk.getSharedSdk(), device)
                .setConnectionManager(new MessageApi.ConnectionManager() {
                    @Override
                    public void onConnectionFailed(Api api, Exception e) {
                        if (messageApi != null) {
                            messageApi.disconnect();
                        }
                    }

                    @Override
                    public void onDisconnect(MessageApi api) {
                        if (messageApi != null) {
                            messageApi.disconnect();
                        }
                    }
                })
                .setMessageListener(new MessageApi.MessageListener() {
                    @Override
                    public void onReceiveMessage(MessageApi messageApi, String message) {

                    }
                })
                .build();
        // the link the commands go over: nothing else opens it
        messageApi.connect();
    }

    /**
     * Each command sends one request, and no reply is read.
     */
    public void volumeUp() {
        String methodName = "common.volume_up";
        sendRequest(buildRequest(methodName));
    }

    public void volumeDown() {
        String methodName = "common.volume_down";
        sendRequest(buildRequest(methodName));
    }

    public void playNext() {
        String methodName = "common.next_item";
        sendRequest(buildRequest(methodName));
    }

    public void playPrevious() {
        String methodName = "common.previous_item";
        sendRequest(buildRequest(methodName));
    }

    public void playPause() {
        String methodName = "common.play_pause";
        sendRequest(buildRequest(methodName));
    }

    /**
     * Gives, for example, {"jsonrpc":"2.0","method":"common.volume_up","id":1}; every request
     * carries id 1.
     */
    private JSONObject buildRequest(String methodName) {
        JSONObject request = null;
        try {
            request = new JSONObject();
            request.put("jsonrpc", "2.0");
            request.put("method", methodName);
            request.put("id", 1);
        } catch (JSONException e) {

        }
        return request;
    }

    /**
     * Sends the request as text; if the link object is absent, the command is dropped without
     * notice.
     */
    private void sendRequest(JSONObject request) {
        if (messageApi != null) {
            messageApi.sendJSONRPC(request.toString());
        }
    }
}
