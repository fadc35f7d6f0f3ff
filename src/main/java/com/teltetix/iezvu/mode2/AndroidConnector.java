/*
 * Connects the app to an Android receiver and builds its service list, asking the device over
 * JSON-RPC whether it can take an H.264 stream. handleEvent stores the device, registers it with
 * the main activity, posts a runnable that refreshes the UI and sends a ControlEvent, and starts a
 * display session through attachDisplay. getLabels depends on that stored device: buildBonjourUrl
 * makes an http URL only for a BonjourDeviceInfo, and buildHttpUrl resolves "/jsonrpc" against it.
 * getLabels blocks its caller while a worker thread sends "getStreamInfo" and updates
 * h264Supported and the video size. start, stop, pause and connect do nothing.
 */
package com.teltetix.iezvu.mode2;

import android.os.Build;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.imp.bonjour.BonjourDeviceInfo;
import com.teltetix.ezdisplay.activity.ExceptionAlertDialogFragment;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.service.ServiceBitmask;
import com.teltetix.rpc.client.JsonRpcSession;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class AndroidConnector extends AbstractDeviceController {
    /**
     * Set by handleEvent and read only through the URL builders, so getLabels called before any
     * handleEvent finds it null and buildHttpUrl returns null.
     */
    private DeviceInfo device;
    /**
     * Written by the worker thread in getLabels and read by the caller after join.
     */
    private boolean h264Supported;
    /**
     * The defaults of 720 wide by 1280 high stay in place unless the device reports h264stream as
     * true, in which case its width and height replace them.
     */
    private int videoWidth = 720;
    private int videoHeight = 1280;

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void handleEvent(Object device) {
        final DeviceInfo that = (DeviceInfo) device;
        // The device is stored first so a later getLabels builds its JSON-RPC URL for this device.
        setDevice(that);
        this.getMainActivity().setSelectedDevice(that);


        this.getMainActivity().onDeviceChosen();
        final ControlEvent event = new ControlEvent(that, this.getMainActivity());
        this.getMainActivity().setDeviceId(that.getParameter("deviceid"));
        this.getMainActivity().prepareConnection();
        this.getMainActivity().connectRunnable = new Runnable() {
            @Override
            public void run() {
                AndroidConnector.this.getMainActivity().refreshConnectionState();
                AndroidConnector.this.getMainActivity().refreshMenu();
                event.send();
                AndroidConnector.this.getMainActivity().connectRunnable = null;
            }
        };
        this.getMainActivity().handler.post(this.getMainActivity().connectRunnable);

        startSession(that);

    }

    private void startSession(final DeviceInfo info){
        DisplayApi.DisplayListener displayListener = new DisplayApi.DisplayListener() {
            @Override
            public void remoteRequestToStartDisplaying(DisplayApi sender, int splitCount, int position) {
            }

            @Override
            public void remoteRequestToStopDisplaying(DisplayApi sender) {

            }

            @Override
            public void remoteRequestToDisconnect(DisplayApi sender) {
                if(sender != null) {
                    sender.disconnect();
                }
            }

            @Override
            public void positionDidChange(DisplayApi sender, int splitCount, int position) {

            }

            @Override
            public void roleDidChange(DisplayApi sender, DisplayApi.Role newRole) {

            }
        };

        ConnectionManager manager = new ConnectionManager() {
            @Override
            public void onConnectionFailed(Api sender, Exception exception) {

                if(sender != null) {
                    sender.disconnect();

                    if(getMainActivity().hasWindowFocus()) {
                        // Unlike the AirPlay flow, the alert names the device that failed.
                        ExceptionAlertDialogFragment.newInstance("disconnected from " + info.getName(), exception).show(getMainActivity().getFragmentManager(), "ExceptionAlertDialogFragment");
                    }
                }
            }
        };

        attachDisplay(displayListener, manager, info);
    }
    @Override
    public int getDeviceRank(DeviceInfo device) {
        return 511;
    }

    @Override
    public String getDeviceLabel(DeviceInfo device) {
        return device.getClass().toString();
    }

    private void setDevice(DeviceInfo device) {
        this.device = device;
    }

    @Override
    public void connect(DeviceInfo device) {

    }

    private class ServiceMap extends HashMap<ServiceBitmask.ServiceType, String> {
        public void addService(ServiceBitmask.ServiceType service) {
            put(service, service.getServiceName());
        }
    }

    @Override
    public String getTitle() {
        return "&type=android";
    }


    @Override
    public HashMap<ServiceBitmask.ServiceType, String> getLabels() {
        ServiceMap map = new ServiceMap();
        // The session is created on the caller's thread; only the request runs on the worker.
        final JsonRpcSession client = new JsonRpcSession(buildHttpUrl());

        // Reset on each call so a query that fails or returns nothing leaves screencast out of the
        // list.
        h264Supported = false;
        // Ask the device for its stream capabilities and wait for the answer.
        Thread thread = new Thread() {
            @Override
            public void run(){
                try {
                    JSONRPC2Response response;
                    response = client.send(new JSONRPC2Request("getStreamInfo", Integer.valueOf(0)));
                    // A null response closes the session and returns early with h264Supported
                    // still false.
                    if(response == null) {
                        client.close();
                        synchronized(this){
                            notifyAll();
                        }
                        return;
                    }
                    HashMap<String, Object> result = (HashMap<String, Object>) response.getResult();
                    if(result != null) {
                        // A missing "h264stream" key unboxes null and throws NullPointerException,
                        // and a width or height that is not a Long throws ClassCastException; both
                        // land in the RuntimeException handler, which forces h264Supported back to
                        // false.
                        h264Supported = (Boolean)result.get("h264stream");
                        if(h264Supported) {
                            videoHeight = ((Long)result.get("height")).intValue();
                            videoWidth = ((Long)result.get("width")).intValue();
                        }
                    }
                    client.close();
                } catch (JSONRPC2SessionException e) {
                    client.close();

                    e.printStackTrace();
                } catch (RuntimeException e) {
                    h264Supported = false;
                    client.close();
                    e.printStackTrace();
                }
                synchronized (this){
                    notifyAll();
                }
            }
        };
        thread.start();
        // Joining the thread means the caller resumes once run has ended.
        synchronized (thread) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        // Screencast needs both Android 5.0 (API 21) or later and H.264 support; for example, a
        // device reporting h264stream true on API 19 still gets no screencast entry.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && h264Supported) {
            map.addService(ServiceBitmask.ServiceType.SERVICE_SCREENCAST);
        }

        map.addService(ServiceBitmask.ServiceType.SERVICE_PHOTO);
        map.addService(ServiceBitmask.ServiceType.SERVICE_CAMERA);
        map.addService(ServiceBitmask.ServiceType.SERVICE_MUSIC);
        map.addService(ServiceBitmask.ServiceType.SERVICE_VIDEO);
        map.addService(ServiceBitmask.ServiceType.SERVICE_DOCUMENT);
        map.addService(ServiceBitmask.ServiceType.SERVICE_WEB);
        map.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_VIDEO);
        map.addService(ServiceBitmask.ServiceType.SERVICE_CLOUD_STORAGE);
        map.addService(ServiceBitmask.ServiceType.SERVICE_COMMENT);
        map.addService(ServiceBitmask.ServiceType.SERVICE_UPDATE);
        // EZCHANNEL is offered here but not in the AirPlay service list.
        map.addService(ServiceBitmask.ServiceType.SERVICE_EZCHANNEL);
        map.addService(ServiceBitmask.ServiceType.SERVICE_SHOPPING);
        map.addService(ServiceBitmask.ServiceType.SERVICE_APPS);

        return map;
    }


    private URL buildHttpUrl() {
        // Returns null when the URL cannot be formed, and the exception is only printed.
        URL url = null;
        try {
            String path = "/jsonrpc";
            url = new URL(buildBonjourUrl(), path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    private URL buildBonjourUrl() {
        URL url = null;
        try {
            // Any device that is not a BonjourDeviceInfo, including null, yields a null URL.
            if(device instanceof BonjourDeviceInfo){
                BonjourDeviceInfo info = (BonjourDeviceInfo)device;
                // The URL is built from the device's IP address and port with an empty path, so
                // only scheme, host and port come through.
                url = new URL("http", info.getIpAddress().getHostAddress(), info.getPort(), "");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

}
