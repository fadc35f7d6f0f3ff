/*
 * Runs a Bluetooth device search and a single RFCOMM session to one chosen receiver. All
 * connecting, writing and closing happens on one executor thread, which alone changes socket and
 * output. A daemon reader thread parses each incoming line and posts it to the main thread. There,
 * requests and notifications go through the Dispatcher, and responses go to the listener together
 * with the map from request id to method name. Callers call initialize and register handlers, pick
 * a device with setDevice, then call startSession before connectToNetwork; release ends both the
 * search and the session.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Message;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.Dispatcher;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.NotificationHandler;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.common.ScanResultUtils;
import app.setup.ResponseListener;
import app.util.Logger;

/**
 * The Wi-Fi setup link to a receiver over Bluetooth: JSON-RPC 2.0 messages, one a line, over an
 * RFCOMM (serial port) socket. Requests and notifications from the receiver go to the registered
 * handlers, answers to the app's requests to the response listener; all of them on the main thread.
 */
public class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    /**
     * The standard Serial Port Profile UUID; the receiver must offer an RFCOMM service under it
     * for createRfcommSocketToServiceRecord to connect.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Created lazily by getInstance and then shared by every caller, so handlers and the session
     * outlive any one screen.
     */
    private static ConnectionManager instance;

    /**
     * Every incoming message is handled through this handler, so handlers and the response
     * listener always run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs connect, every write and every close in order. Because of that,
     * messages never interleave on the stream, and socket and output change on only this thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Maps each request id this class sent to its method name, so a response can be matched to
     * what it answers. Both threads lock the map itself, because send adds to it on the io thread
     * while the listener reads it on the main thread. This class removes entries only in
     * initialize.
     */
    private final HashMap<Object, String> requests = new HashMap<>();
    /**
     * Replaced rather than reused by initialize, so a handler registered before the last
     * initialize no longer receives anything.
     */
    private Dispatcher dispatcher = new Dispatcher();
    private ResponseListener responseListener;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream output;
    /**
     * JSON-RPC id counter, read and advanced only on the io thread. initialize does not reset it,
     * so ids keep rising across screens.
     */
    private int nextId = 1;
    /**
     * Kept so stopDiscovery unregisters through the same context that registered. A null receiver
     * means no search receiver is registered.
     */
    private Context discoveryContext;
    private BroadcastReceiver discoveryReceiver;

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /** Forgets the handlers and requests of an earlier screen. */
    public void initialize() {
        // A fresh Dispatcher drops every earlier registration; handlers must be added again after
        // this call.
        dispatcher = new Dispatcher();
        requests.clear();
    }

    public void addRequestHandler(RequestHandler handler) {
        // The handler answers the method names it declares, until the next initialize.
        dispatcher.register(handler);
    }

    public void addNotificationHandler(NotificationHandler handler) {
        dispatcher.register(handler);
    }

    public void setResponseListener(ResponseListener listener) {
        // Receives each response on the main thread, with the id-to-method map so it can tell
        // which request was answered.
        this.responseListener = listener;
    }

    /** The receiver that the next session talks to. */
    public void setDevice(BluetoothDevice device) {
        // Read once when startSession is called, not when the queued task runs.
        this.device = device;
    }

    /**
     * Reports results through the listener from the broadcast receiver, which runs on the main
     * thread.
     */
    public void discoverDevices(Context context, final DeviceDiscoveryListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or Bluetooth off, the error is reported at once and nothing is
        // registered.
        if (adapter == null || !adapter.isEnabled()) {
            listener.onDiscoveryError("Bluetooth is off");
            return;
        }
        // Cancels any earlier search and unregisters its receiver, so at most one receiver is
        // registered at a time.
        stopDiscovery();
        // The application context lets the receiver outlive the activity that started the search.
        discoveryContext = context.getApplicationContext();
        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A broadcast without an RSSI extra yields Short.MIN_VALUE, that is -32768.
                    listener.onDeviceFound(found, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    listener.onDiscoveryFinished();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before startDiscovery so that no early ACTION_FOUND is missed.
        discoveryContext.registerReceiver(discoveryReceiver, filter);
        // On this failure the receiver stays registered until the next stopDiscovery.
        if (!adapter.startDiscovery()) {
            listener.onDiscoveryError("Bluetooth search did not start");
        }
    }

    /**
     * Can be called when no search runs: cancelDiscovery is still called, and the null check skips
     * unregistering.
     */
    public void stopDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        if (discoveryReceiver != null) {
            discoveryContext.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }
    }

    public void release() {
        stopDiscovery();
        // The close is queued on the io thread, so it runs after any sends already queued there.
        stopSession();
    }

    /** Opens the link to the chosen receiver and asks which Wi-Fi security types it can join. */
    public void startSession() {
        // Captured now. Once a socket exists, later calls reuse it even if setDevice has since
        // named another device.
        final BluetoothDevice target = device;
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With a session already open, only the query below is sent again.
                    if (socket == null) {
                        BluetoothSocket s = target.createRfcommSocketToServiceRecord(SERIAL_PORT);
                        try {
                            // Blocks until connected. On failure the socket is closed and the
                            // exception rethrown to the outer catch, which logs it; socket stays
                            // null, so the next startSession tries again.
                            s.connect();
                        } catch (IOException e) {
                            try {
                                s.close();
                            } catch (IOException ignored) {
                            }
                            throw e;
                        }
                        // Set only after connect succeeds, so a half-open socket is never visible
                        // to send.
                        socket = s;
                        output = s.getOutputStream();
                        // Started after output is set, so an answer to an incoming request can
                        // already be written.
                        startReader(s);
                    }
                    // Sent on every startSession with empty params. Its answer reaches the
                    // response listener under method name "query_supported_wifi_type" through the
                    // id map.
                    send("query_supported_wifi_type", new LinkedHashMap<String, Object>());
                } catch (IOException | RuntimeException e) {
                    Logger.log(TAG, "session failed " + e);
                }
            }
        });
    }

    public void stopSession() {
        // Queued behind earlier work. The fields are cleared before close, so a later send fails
        // with "no session". Closing makes the reader's readLine fail, and the reader's cleanup
        // then finds socket no longer equal to its own and skips the close.
        io.execute(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket s = socket;
                socket = null;
                output = null;
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }

    /** Asks the receiver to join the network with the password. */
    public void connectToNetwork(ScanResult network, String password) {
        // Built on the caller's thread so the ScanResult is read right away; the task only sends
        // the finished map.
        final Map<String, Object> params = new LinkedHashMap<>();
        params.put("ssid", network.SSID);
        params.put("password", password);
        // Derived from the capabilities text, for example "[WPA2-PSK-CCMP][ESS]" gives "WPA2", and
        // a network whose capabilities name none of WPA2, RSN, WPA or WEP gives "OPEN".
        params.put("security", ScanResultUtils.getSecurityType(network));
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a session this throws, and the failure is only logged; no listener
                    // hears of it.
                    send("connect_network", params);
                } catch (IOException e) {
                    Logger.log(TAG, "connect_network not sent " + e);
                }
            }
        });
    }

    /**
     * Must run on the io thread: output and nextId are read and changed here without a lock.
     */
    private void send(String method, Map<String, Object> params) throws IOException {
        if (output == null) {
            throw new IOException("no session");
        }
        // Ids are "1", "2", and so on. The id is recorded before writing so that a quick response
        // already finds its method; if the write fails, the entry stays in the map.
        String id = String.valueOf(nextId++);
        synchronized (requests) {
            requests.put(id, method);
        }
        write(new JSONRPC2Request(method, params, id));
    }

    private void write(JSONRPC2Message message) throws IOException {
        // One message a line: the JSON text carries no raw newline, so the trailing newline marks
        // where a message ends for the receiver. flush pushes it out at once.
        output.write((message.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    private void startReader(final BluetoothSocket s) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // readLine returns null when the receiver closes the stream, which ends the
                    // loop normally.
                    for (String line; (line = reader.readLine()) != null; ) {
                        if (!line.trim().isEmpty()) {
                            // A line that does not parse throws, and the catch below ends reading,
                            // so one bad line closes the session.
                            deliver(JSONRPC2Message.parse(line));
                        }
                    }
                } catch (Exception e) {
                    Logger.log(TAG, "link closed " + e);
                }
                // Cleanup runs on the io thread so it cannot race a send or a new session.
                io.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Cleans up only if this reader's socket is still the current one; after
                        // stopSession or a new session, that state is left alone.
                        if (socket == s) {
                            socket = null;
                            output = null;
                            try {
                                s.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                });
            }
        }, "bt-wifi-setup");
        // A daemon thread, so a reader blocked in readLine does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void deliver(final JSONRPC2Message message) {
        // Called on the reader thread; the handling itself runs later on the main thread, in
        // arrival order.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageContext context = new MessageContext();
                if (message instanceof JSONRPC2Request) {
                    // The Dispatcher builds the answer; a null result means there is nothing to
                    // send back.
                    final JSONRPC2Response response = dispatcher.process((JSONRPC2Request) message, context);
                    if (response != null) {
                        // The answer is written on the io thread, the only thread that writes to
                        // output.
                        io.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The session may have closed after the request arrived; the
                                    // answer is then dropped.
                                    if (output != null) write(response);
                                } catch (IOException e) {
                                    Logger.log(TAG, "answer not sent " + e);
                                }
                            }
                        });
                    }
                } else if (message instanceof JSONRPC2Notification) {
                    // Notifications get no answer.
                    dispatcher.process((JSONRPC2Notification) message, context);
                } else if (message instanceof JSONRPC2Response && responseListener != null) {
                    // Holds the map's lock while the listener runs, so a send on the io thread
                    // waits until the listener returns.
                    synchronized (requests) {
                        responseListener.onResponse((JSONRPC2Response) message, requests);
                    }
                }
            }
        });
    }
}
