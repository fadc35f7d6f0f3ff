package standin;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Message;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a receiver's Wi-Fi setup over Bluetooth (its serial-port service): JSON-RPC 2.0
 * messages, one a line. It answers query_supported_wifi_type with a notification listing the
 * security types it can join, and connect_network / add_network with result 0 and then a
 * connection_result notification (connection_succeeded when the SSID is one of its networks and the
 * password is that network's, else connection_failed), followed after a success by
 * query_internet_status. Every request is kept in {@link #received}.
 *
 * Under Robolectric a test hands it the two ends of the app's Bluetooth socket; by hand it listens
 * on loopback: java -cp target/test-classes:... standin.BluetoothWifiSetupStandIn [port] [ssid=password ...]
 */
public class BluetoothWifiSetupStandIn {
    public final List<JSONRPC2Request> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> networks = new ConcurrentHashMap<>();

    /** A network within the receiver's reach, with its password. */
    public void addNetwork(String ssid, String password) {
        networks.put(ssid, password);
    }

    /** Serves one link until it closes. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            JSONRPC2Message message;
            try {
                message = JSONRPC2Message.parse(line);
            } catch (Exception e) {
                continue;
            }
            if (message instanceof JSONRPC2Request) {
                handle((JSONRPC2Request) message, out);
            }
        }
    }

    private void handle(JSONRPC2Request request, OutputStream out) throws IOException {
        received.add(request);
        String method = request.getMethod();
        if (method.equals("query_supported_wifi_type")) {
            send(out, new JSONRPC2Response(0L, request.getID()));
            send(out, new JSONRPC2Notification(method, Arrays.<Object>asList("WPA", "WPA2", "OPEN")));
        } else if (method.equals("connect_network") || method.equals("add_network")) {
            send(out, new JSONRPC2Response(0L, request.getID()));
            Map<String, Object> p = request.getNamedParams();
            String ssid = p == null ? null : String.valueOf(p.get("ssid"));
            String password = p == null ? null : String.valueOf(p.get("password"));
            boolean joined = ssid != null && password != null && password.equals(networks.get(ssid));
            send(out, new JSONRPC2Notification("connection_result",
                    Map.<String, Object>of("result", joined ? "connection_succeeded" : "connection_failed")));
            if (joined) {
                send(out, new JSONRPC2Notification("query_internet_status", Map.<String, Object>of("result", "connected")));
            }
        } else if (method.equals("query_internet_status")) {
            send(out, new JSONRPC2Response(0L, request.getID()));
            send(out, new JSONRPC2Notification(method, Map.<String, Object>of("result", "connected")));
        } else {
            send(out, new JSONRPC2Response(com.thetransactioncompany.jsonrpc2.JSONRPC2Error.METHOD_NOT_FOUND, request.getID()));
        }
    }

    private static synchronized void send(OutputStream out, JSONRPC2Message message) throws IOException {
        out.write((message.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 48700;
        BluetoothWifiSetupStandIn standIn = new BluetoothWifiSetupStandIn();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            standIn.addNetwork(kv[0], kv.length > 1 ? kv[1] : "");
        }
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("Bluetooth Wi-Fi setup stand-in listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket link = server.accept()) {
                    standIn.serve(link.getInputStream(), link.getOutputStream());
                }
            }
        }
    }
}
