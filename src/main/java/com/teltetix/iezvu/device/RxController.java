/*
 * Device controller for receivers reached through Bonjour and JSON-RPC. connect syncs the device
 * and initialises tips and services. It then opens a JSON-RPC session at the device's address with
 * path /jsonrpc and starts a HeartbeatThread whose looper sends a "heartbeat" notification every 5
 * seconds. Finally it blocks in loadStreamInfo, which asks the device for getStreamInfo over a
 * separate session. The answer decides whether screencast is offered. release stops the looper,
 * waits up to 3 seconds for the thread and closes the session.
 */
package com.teltetix.iezvu.device;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.bonjour.BonjourDeviceInfo;
import com.teltetix.net.jsonrpc.JsonRpcSession;
import com.teltetix.ezdisplay.utils.AppRestarter;
import app.util.Logger;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.filter.ServiceUtils;
import com.teltetix.iezvu.helper.DeviceApiHelper;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class RxController extends DeviceController {

    /**
     * The same map object is cleared and refilled by each loadStreamInfo, so callers that hold it
     * see the new contents.
     */
    private RxServiceMap services = new RxServiceMap();
    private JsonRpcSession rpcSession;
    /**
     * These defaults stay in place unless getStreamInfo reports an H.264 stream with its own
     * height and width.
     */
    private int streamHeight = 1280;
    private int streamWidth = 720;
    private boolean h264Enabled;
    private HeartbeatThread heartbeatThread;
    /**
     * Runs on the heartbeat looper. It reschedules itself every 5 seconds while rpcSession and the
     * handler exist, so clearing rpcSession or quitting the looper ends the cycle.
     */
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (rpcSession != null) {
                    JSONRPC2Notification request = new JSONRPC2Notification("heartbeat");
                    rpcSession.send(request);
                    Logger.info("RxController", "send heartbeat");

                    Handler h = getHeartbeatHandler();
                    if (h != null) {
                        h.postDelayed(this, 1000 * 5);
                    }
                }
            } catch (JSONRPC2SessionException e) {
                Logger.error("RxController", "send heartbeat fail", e);
                Activity a = MediaPlayerManager.getInstance().getCurrentActivity();
                if (a != null) {
                    AppRestarter.restartApp(a);
                }
                e.printStackTrace();
            }
        }
    };

    public RxController(Activity activity) {
        super(activity);
    }

    @Override
    public void connect(Activity original, DeviceInfo deviceInfo) {
        DeviceApiHelper.syncDeviceAfterCheck(original, original, deviceInfo, getTypeParam(deviceInfo));
        initTips(original, deviceInfo);
        initServices(original, deviceInfo);
        // The session and the heartbeat thread are created only once. A later connect reuses them,
        // still pointing at the first device's URL.
        if (rpcSession == null) {
            rpcSession = new JsonRpcSession(getJsonRpcUrl(deviceInfo));
        }
        if (heartbeatThread == null) {
            heartbeatThread = new HeartbeatThread();
            heartbeatThread.start();
        }
        // This blocks the calling thread until the device answers or the request fails.
        loadStreamInfo(deviceInfo);
        notifyStopped();
    }

    @Override
    public String getDeviceKey(DeviceInfo deviceInfo) {
        return deviceInfo.getClass().toString();
    }

    @Override
    public String getTypeParam(DeviceInfo deviceInfo) {
        // A deviceOS of "linux" gives "&type=linux"; a missing or empty value gives
        // "&type=android".
        String deviceOS = deviceInfo.getParameter("deviceOS");
        if (deviceOS == null || deviceOS.isEmpty()) {
            deviceOS = "android";
        }
        return "&type=" + deviceOS;
    }

    @Override
    public HashMap<ServiceUtils.Service2, String> getServices(DeviceInfo deviceInfo) {
        return services;
    }

    @NonNull
    private void loadStreamInfo(DeviceInfo deviceInfo) {
        services.clear();
        h264Enabled = false;
        // A separate short-lived session keeps this request off the heartbeat session. It is
        // closed on every path through the thread.
        final JsonRpcSession session = new JsonRpcSession(getJsonRpcUrl(deviceInfo));
        Thread t = new Thread() {
            @Override
            public void run() {
                JSONRPC2Response response;
                try {
                    response = session.send(new JSONRPC2Request("getStreamInfo", 0));
                    // A null response leaves h264Enabled false, so only the three basic services
                    // are offered.
                    if (response == null) {
                        session.close();
                        synchronized (this) {
                            notifyAll();
                        }
                        return;
                    }
                    HashMap map = (HashMap) response.getResult();
                    if (map != null) {
                        // The casts expect a Boolean "h264stream" and Long "height" and "width". A
                        // missing flag or value, or a wrong type, throws a RuntimeException that
                        // is caught below and resets h264Enabled to false.
                        h264Enabled = (Boolean) map.get("h264stream");
                        if (h264Enabled) {
                            streamHeight = ((Long) map.get("height")).intValue();
                            streamWidth = ((Long) map.get("width")).intValue();
                        }
                    }
                    session.close();
                } catch (JSONRPC2SessionException e) {
                    session.close();
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    h264Enabled = false;
                    session.close();
                    e.printStackTrace();
                }
                synchronized (this) {
                    notifyAll();
                }
            }
        };
        t.start();
        // Block until the stream info request has finished.
        synchronized (t) {
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Screencast needs API 21 or later plus an H.264 stream. Photo, camera and bookmark are
        // always added, so the map ends with 3 or 4 entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && h264Enabled) {
            services.addService(ServiceUtils.Service2.SERVICE_SCREENCAST);
        }
        services.addService(ServiceUtils.Service2.SERVICE_PHOTO);
        services.addService(ServiceUtils.Service2.SERVICE_CAMERA);
        services.addService(ServiceUtils.Service2.SERVICE_BOOKMARK);
    }

    private URL getJsonRpcUrl(DeviceInfo deviceInfo) {
        try {
            // The absolute spec "/jsonrpc" replaces the base path. For a non-Bonjour device the
            // base is null, so the spec has no protocol and this method returns null.
            return new URL(getBonjourUrl(deviceInfo), "/jsonrpc");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void release() {
        super.release();
        if (heartbeatThread != null) {
            heartbeatThread.quit();
            try {
                // Waits at most 3 seconds for the thread; heartbeatThread is cleared either way.
                heartbeatThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            heartbeatThread = null;
        }
        if (rpcSession != null) {
            rpcSession.close();
            rpcSession = null;
        }
    }

    private URL getBonjourUrl(DeviceInfo deviceInfo) {
        try {
            if (deviceInfo instanceof BonjourDeviceInfo) {
                BonjourDeviceInfo bonjourDeviceInfo = (BonjourDeviceInfo) deviceInfo;
                // The empty path gives a base URL made only of the device's IP address and port.
                return new URL("http", bonjourDeviceInfo.getIpAddress().getHostAddress(), bonjourDeviceInfo.getPort(), "");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null before the thread starts, after release, and until run has created the handler.
     */
    protected Handler getHeartbeatHandler() {
        return heartbeatThread != null ? heartbeatThread.getHandler() : null;
    }

    @Override
    public boolean isCustomUi() {
        return false;
    }

    private class RxServiceMap extends HashMap<ServiceUtils.Service2, String> {
        public void addService(ServiceUtils.Service2 service) {
            this.put(service, service.getName());
        }
    }

    private class HeartbeatThread extends Thread {
        private Looper looper;
        private Handler handler;

        protected Handler getHandler() {
            return handler;
        }

        @Override
        public void run() {
            Looper.prepare();
            looper = Looper.myLooper();
            // The handler is created after Looper.prepare, so it is bound to this thread's looper
            // and heartbeats run here rather than on the caller's thread.
            handler = new Handler();

            getHeartbeatHandler().postDelayed(heartbeatRunnable, 1000 * 5);
            synchronized (this) {
                notifyAll();
            }
            Looper.loop();
        }

        public void quit() {
            if (looper != null) {
                // Quitting the looper discards pending heartbeat posts and lets Looper.loop, and
                // with it run, return.
                looper.quit();
            }
        }
    }
}
