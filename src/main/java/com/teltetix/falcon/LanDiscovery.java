package com.teltetix.falcon;

import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Receiver discovery by unicast UDP. While running, every round sends "EZCAST-DISCOVER" (with an
 * optional name line) to each target and collects the receivers' JSON replies for one second. A
 * receiver not heard for three rounds is reported gone.
 * <p>
 * The targets come from the system property {@value #TARGET_PROPERTY} ("host:port[,host:port]"),
 * by default {@value #DEFAULT_TARGET} (this machine). A search given an IP address instead of a name
 * asks that address (at the targets' ports) and takes the receiver that answers there.
 */
public class LanDiscovery {
    public static final String TARGET_PROPERTY = "ezcast.discovery";
    public static final String DEFAULT_TARGET = "127.0.0.1:48689";
    public static final String QUERY = "EZCAST-DISCOVER";
    private static final int ROUND_MILLIS = 1000;
    private static final int LOST_ROUNDS = 3;

    public interface Listener {
        void onFound(String key, InetAddress address, JSONObject info);

        void onLost(String key);
    }

    private final Listener listener;
    private final Map<String, Integer> lastSeen = new HashMap<>();
    private Thread thread;
    private volatile boolean running;
    private volatile String name;
    private volatile boolean renewed;
    private int round;

    public LanDiscovery(Listener listener) {
        this.listener = listener;
    }

    public static List<InetSocketAddress> getTargets() {
        List<InetSocketAddress> targets = new ArrayList<>();
        for (String t : System.getProperty(TARGET_PROPERTY, DEFAULT_TARGET).split(",")) {
            int colon = t.lastIndexOf(':');
            if (colon > 0) {
                targets.add(new InetSocketAddress(t.substring(0, colon).trim(), Integer.parseInt(t.substring(colon + 1).trim())));
            }
        }
        return targets;
    }

    /**
     * Starts searching (a new search reports every receiver again), or changes the name searched
     * for, which is a new search too; a null name asks every receiver.
     */
    public synchronized void start(String name) {
        boolean changed = name == null ? this.name != null : !name.equals(this.name);
        this.name = name;
        if (changed) {
            renewed = true;
        }
        if (!running) {
            running = true;
            lastSeen.clear();
            thread = new Thread(this::run, "LanDiscovery");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(100);
            byte[] buf = new byte[8192];
            while (running && !Thread.currentThread().isInterrupted()) {
                if (renewed) {
                    renewed = false;
                    lastSeen.clear();
                }
                String n = name;
                // a search given an address asks the receiver at that address, at the targets' port
                boolean byAddress = n != null && (n.matches("\\d{1,3}(\\.\\d{1,3}){3}") || n.contains(":"));
                byte[] query = (QUERY + (n != null && !byAddress ? "\n" + n : "")).getBytes(StandardCharsets.UTF_8);
                for (InetSocketAddress target : getTargets()) {
                    target = byAddress ? new InetSocketAddress(n, target.getPort()) : target;
                    try {
                        socket.send(new DatagramPacket(query, query.length, target));
                    } catch (IOException e) {
                        // a target that cannot be reached now is asked again next round
                    }
                }
                long end = System.currentTimeMillis() + ROUND_MILLIS;
                while (running && !Thread.currentThread().isInterrupted() && System.currentTimeMillis() < end) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    try {
                        JSONObject info = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                        String key = packet.getAddress().getHostAddress() + ":" + info.optInt("port");
                        if (n == null || byAddress || n.equalsIgnoreCase(info.optString("name"))) {
                            boolean isNew = lastSeen.put(key, round) == null;
                            if (isNew) {
                                listener.onFound(key, packet.getAddress(), info);
                            }
                        }
                    } catch (org.json.JSONException ignored) {
                        // not a receiver's reply
                    }
                }
                round++;
                for (Iterator<Map.Entry<String, Integer>> it = lastSeen.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Integer> e = it.next();
                    if (round - e.getValue() > LOST_ROUNDS) {
                        it.remove();
                        listener.onLost(e.getKey());
                    }
                }
            }
        } catch (Exception e) {
            running = false;
            e.printStackTrace();
            // receivers already reported are not watched any more
            for (String key : lastSeen.keySet()) {
                listener.onLost(key);
            }
            lastSeen.clear();
        }
    }
}
