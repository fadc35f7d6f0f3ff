/*
 * Manages a session with a host device that may or may not support air control. start2 adopts the
 * activity as an outer listener when it implements the host-control interface, fetches parameters,
 * loads services and features, then calls connect. An air-control device gets a gateway, and
 * completion waits for its service update; any other device has its remote channel torn down and
 * completes at once. Gateway callbacks are relayed to the outer listener, and stop destroys the
 * gateway and drops that listener.
 */
package app.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.MiracastFragment;
import com.teltetix.iezvu.helper.HostControlGateway;
import com.teltetix.iezvu.helper.RemoteSchemaHelper;

import app.common.AppSettings;
import app.common.EzCastUrls;
import app.control.MediaPlayerManager;
import app.service2.ServiceBitmask;

import app.util.AppInfo;
import app.util.Logger;
import app.net.HttpUploader;
import com.teltetix.iezvu.config.FeatureFlags;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class HostSession extends app.session.DeviceHandler implements HostControlGateway.HostControlListener {
    /**
     * Null unless start2 received an activity implementing the interface, and again after stop, so
     * every forward checks it first.
     */
    private HostControlGateway.HostControlListener hostListener;
    /**
     * Set only for air-control devices and cleared by stop; shouldShowRemote reports whether it
     * exists.
     */
    private HostControlGateway hostController;
    /**
     * Null until showWaitingDialog builds it.
     */
    private AlertDialog confirmDialog;
    public HostSession(Activity activity) {
        super(activity);
    }

    @Override
    public boolean shouldShowRemote() {
        return (hostController != null);
    }

    /**
     * With air control, this session becomes the gateway's listener and a HostRequestListener
     * takes full-screen requests; notifyDone is then left to onServiceUpdated. Without it,
     * completion and the outer update are signalled right here.
     */
    private void connect(Context context, DeviceInfo device) {
        if (ServiceBitmask.isAirControlSupported(device)) {
            hostController = HostControlGateway.obtainInstance(device, context);
            hostController.addListener(this);
            hostController.setFullScreenListener(new HostRequestListener(this, context));
            hostController.updateDeviceDescription();
        }
        else {
            // Any hosting role is ended before the player's remote channel is disconnected.
            if (MediaPlayerManager.getInstance().getPlayer().getRemoteChannel() != null) {
                if (isHostControlling()) {
                    MediaPlayerManager.getInstance().getPlayer().getRemoteChannel().stopHosting();
                }

                MediaPlayerManager.getInstance().getPlayer().getRemoteChannel().disconnect();
            }
            notifyDone();
            if (hostListener != null) {
                hostListener.onServiceUpdated();
            }
        }
    }

    /**
     * Uploads the entity as appInfo.json to the upload CGI path at the device URL on the
     * thread-pool executor; the response is only logged, and IO failures are printed rather than
     * reported to the caller.
     */
    private void postAppInfo(final StringEntity entity, String deviceUrl) {
        new AsyncTask<String, Void, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(String... params) {
                try {
                    Logger.log("dumpHttpResponse", "Response: " + HttpUploader.upload(entity.getContent(), "appInfo.json", params[0], "cgi-bin/upload.cgi"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,deviceUrl);
    }

    /**
     * Forwarded only to the outer listener; without one, this class gives the request no answer.
     */
    @Override
    public void onAskRequestStream(String host_name, String host_ip, byte[] image, HostControlGateway.StreamRequestResponder responder) {
        if (hostListener != null) {
            hostListener.onAskRequestStream(host_name, host_ip, image, responder);
        }
    }

    @Override
    public void onRequestStreamAnswer(String response) {
        // Allow and deny both dismiss the waiting dialog, and allow also disables AppSettings;
        // wait shows the dialog. Any other string changes no dialog, and every answer is still
        // forwarded afterwards.
        if (response.compareTo("allow") == 0) {
            if (confirmDialog != null) {
                confirmDialog.dismiss();
            }

            AppSettings.setEnabled(false);
        }
        else if (response.compareTo("deny") == 0) {
            if (confirmDialog != null) {
                confirmDialog.dismiss();
            }
        }
        else if (response.compareTo("wait") == 0) {
            if (confirmDialog != null) {
                confirmDialog.show();
            }
        }
        if (hostListener != null) {
            hostListener.onRequestStreamAnswer(response);
        }
    }

    @Override
    public void onDisconnect2(int reason, String error_message) {
        if (hostListener != null) {
            hostListener.onDisconnect2(reason, error_message);
        }
    }

    /**
     * The gateway's update finishes the start begun in connect: the remote channel is dropped, the
     * outer listener is told, and notifyDone runs, as in connect's non-air-control branch.
     */
    @Override
    public void onServiceUpdated() {
        if (MediaPlayerManager.getInstance().getPlayer().getRemoteChannel() != null) {
            if (isHostControlling()) {
                MediaPlayerManager.getInstance().getPlayer().getRemoteChannel().stopHosting();
            }

            MediaPlayerManager.getInstance().getPlayer().getRemoteChannel().disconnect();
        }
        if (hostListener != null) {
            hostListener.onServiceUpdated();
        }

        notifyDone();
    }

    /**
     * Needs both a gateway and a dialog from showWaitingDialog; that dialog's cancel button calls
     * it.
     */
    public void cancelHostRequest() {
        hostController.cancelRequestStream();
        confirmDialog.dismiss();
    }

    @Override
    public String getUrlParameter(DeviceInfo device) {
        return EzCastUrls.getTypeParam(device, FeatureFlags.getFlags());
    }

    @Override
    public String getDeviceClassName(DeviceInfo device) {
        return device.getClass().toString();
    }

    /**
     * Air-control devices use the gateway's map converted by ServiceBitmask, or null before the
     * gateway exists or has a map; other devices get createDefaultServices.
     */
    @Override
    public HashMap<ServiceBitmask.ServiceType, String> getServices(DeviceInfo device) {
        if (ServiceBitmask.isAirControlSupported(device)) {
            if (hostController != null && hostController.getServiceMap() != null) {
                return ServiceBitmask.toServiceMap(hostController.getServiceMap());
            }
        }
        else {
            return createDefaultServices();
        }
        return null;
    }

    /**
     * Sixteen fixed entries, each keyed by type with the type's service name as value.
     */
    public HashMap<ServiceBitmask.ServiceType, String> createDefaultServices() {
        HostServiceMap s = new HostServiceMap();

        s.addService(ServiceBitmask.ServiceType.SERVICE_PHOTO);
        s.addService(ServiceBitmask.ServiceType.SERVICE_CAMERA);
        s.addService(ServiceBitmask.ServiceType.SERVICE_MUSIC);
        s.addService(ServiceBitmask.ServiceType.SERVICE_VIDEO);
        s.addService(ServiceBitmask.ServiceType.SERVICE_WEB);
        s.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_VIDEO);
        s.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_STORAGE);
        s.addService(ServiceBitmask.ServiceType.SERVICE_COMMENT);
        s.addService(ServiceBitmask.ServiceType.SERVICE_UPDATE);
        s.addService(ServiceBitmask.ServiceType.SERVICE_EZCHANNEL);
        s.addService(ServiceBitmask.ServiceType.SERVICE_SHOPPING);
        s.addService(ServiceBitmask.ServiceType.SERVICE_APPS);
        s.addService(ServiceBitmask.ServiceType.SERVICE_SETTING);
        s.addService(ServiceBitmask.ServiceType.SERVICE_EZMIRROR);
        s.addService(ServiceBitmask.ServiceType.SERVICE_DLNA);
        s.addService(ServiceBitmask.ServiceType.SERVICE_BOOKMARK);

        return s;
    }

    /**
     * True only when a gateway exists and its role string equals host exactly.
     */
    public boolean isHostControlling() {
        if (hostController != null) {
            return (hostController.getRole().compareTo("host") == 0);
        }

        return false;
    }

    @Override
    public void start2(Activity activity, DeviceInfo device) {
        // Otherwise hostListener keeps its prior value, which is null on a new session or after
        // stop.
        if (activity instanceof HostControlGateway.HostControlListener) {
            hostListener = (HostControlGateway.HostControlListener)activity;
        }

        RemoteSchemaHelper.fetchMiracastIfNeeded(activity, device, getUrlParameter(device));

        loadServices(activity, device);
        loadFeatures(activity, device);


        // connect runs last, after services and features have been loaded.
        connect(activity, device);
    }

    @Override
    public void stop() {
        // Cleared before super.stop, so shouldShowRemote and isHostControlling return false
        // afterwards.
        if (hostController != null) {
            hostController.destroy();
            hostController = null;
        }

        hostListener = null;

        super.stop();
    }

    public void showWaitingDialog(Context context) {
        // Back and outside touches cannot close it; only its cancel button or an allow or deny
        // answer dismisses it.
        confirmDialog = new AlertDialog.Builder(context).create();
        confirmDialog.setCancelable(false);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setTitle(R.string.host_control_message_waiting);
        confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelHostRequest();
            }
        });

        // The request goes out at once, but the dialog is not shown here; onRequestStreamAnswer
        // shows it on a wait answer.
        hostController.requestStream();
    }

    /**
     * Reports schema version 3 with the locale, maker, model, MAC address and HDCP value, posting
     * it in the background to the device's base URL. An empty HDCP string is reported as enable. A
     * JSON or encoding error is printed, and nothing is sent.
     */
    public void reportDeviceInfo(Context context, DeviceInfo deviceInfo) {
        try {
            JSONObject jobject = new JSONObject();
            jobject.put("schema_version", 3);
            jobject.put("language", Locale.getDefault().toString());
            jobject.put("manufacturer", Build.MANUFACTURER);
            jobject.put("model", Build.MODEL);
            jobject.put("mac_address", AppInfo.getMacAddress(context));
            String hdcp = new MiracastFragment().getHdcp(context);
            jobject.put("hdcp", hdcp.isEmpty() ? "enable" : hdcp);

            StringEntity stringEntity;
            try {
                stringEntity = new StringEntity(jobject.toString());
                String postUrl = EzCastUrls.getDeviceBaseUrl(deviceInfo);
                postAppInfo(stringEntity, postUrl);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same keying as createDefaultServices uses: type to its service name, one entry per type.
     */
    private class HostServiceMap extends HashMap<ServiceBitmask.ServiceType, String> {
        public void addService(ServiceBitmask.ServiceType serviceType) {
            put(serviceType, serviceType.getServiceName());
        }
    }
}
