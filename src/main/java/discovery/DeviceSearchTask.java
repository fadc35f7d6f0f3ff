/*
 * One run sends a single probe, gathers replies until three seconds pass or the socket times out,
 * turns each reply into a camera with parse, and hands the whole list to the listener once, on
 * this thread, at the end.
 */
package discovery;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ipcamdevice.CamDevice;

/**
 * Searches the LAN for ONVIF cameras (WS-Discovery): sends one Probe for NetworkVideoTransmitter
 * to the given address on port 3702 and collects the ProbeMatches that arrive within three
 * seconds. Each camera is reported once, named by its "onvif://www.onvif.org/name/" scope.
 */
public class DeviceSearchTask extends Thread {
    public interface SearchResultListener {
        void onSearchResult(ArrayList<CamDevice> devices);
    }

    private static final int PORT = 3702;
    private static final int WAIT_MS = 3000;
    /**
     * Both patterns allow any namespace prefix; the group holds the element's whitespace-separated
     * list.
     */
    private static final Pattern XADDRS = Pattern.compile("<(?:\\w+:)?XAddrs>\\s*([^<]*)</(?:\\w+:)?XAddrs>");
    private static final Pattern SCOPES = Pattern.compile("<(?:\\w+:)?Scopes[^>]*>\\s*([^<]*)</(?:\\w+:)?Scopes>");

    private final String address;
    private final SearchResultListener listener;

    public DeviceSearchTask(Context context, String address, SearchResultListener listener) {
        this.address = address;
        this.listener = listener;
    }

    @Override
    public void run() {
        ArrayList<CamDevice> devices = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The socket is bound to any free local port, and the replies come back to that port.
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] probe = probe().getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(address), PORT));
            // The deadline is fixed at the start, so late or numerous replies cannot stretch the
            // search past three seconds.
            long end = System.currentTimeMillis() + WAIT_MS;
            // One 16 KB buffer is reused; only packet.getLength() bytes of each reply are read as
            // text.
            byte[] buf = new byte[16384];
            while (System.currentTimeMillis() < end) {
                // Each wait is the time left to the deadline, and at least 1 ms, because a timeout
                // of 0 would wait forever.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                CamDevice device = parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8),
                        packet.getAddress().getHostAddress());
                // A camera that answers more than once is kept once, keyed by its service URL.
                if (device != null && seen.add(device.getServiceUrl())) {
                    devices.add(device);
                }
            }
        } catch (Exception e) {
            // the devices found so far are reported
        }
        // Any failure, such as an unknown address, ends the loop early, and the cameras gathered
        // so far, possibly none, are still reported.
        listener.onSearchResult(devices);
    }

    private static String probe() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
                + "<e:Header><w:MessageID>uuid:" + UUID.randomUUID() + "</w:MessageID>"
                + "<w:To e:mustUnderstand=\"true\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>"
                + "<w:Action e:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action>"
                + "</e:Header><e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>";
    }

    /** A ProbeMatch answer as a camera, or null when it carries no service address. */
    static CamDevice parse(String xml, String from) {
        if (!xml.contains("ProbeMatch")) {
            return null;
        }
        Matcher m = XADDRS.matcher(xml);
        if (!m.find() || m.group(1).trim().isEmpty()) {
            return null;
        }
        // Only the first of the space-separated addresses is used; its host becomes the camera's
        // IP, or the sender's address is kept when it is not a valid URL.
        String serviceUrl = m.group(1).trim().split("\\s+")[0];
        String ip = from;
        try {
            ip = new URL(serviceUrl).getHost();
        } catch (Exception e) {
            // keeps the sender's address
        }
        // The name defaults to the IP; when several name scopes are present the last one wins,
        // because the loop does not stop at the first.
        String name = ip;
        Matcher s = SCOPES.matcher(xml);
        if (s.find()) {
            for (String scope : s.group(1).trim().split("\\s+")) {
                if (scope.startsWith("onvif://www.onvif.org/name/")) {
                    try {
                        // The name part is URL-decoded, so "Front%20Door" or "Front+Door" becomes
                        // "Front Door"; a malformed escape leaves the raw text.
                        name = URLDecoder.decode(scope.substring("onvif://www.onvif.org/name/".length()), "UTF-8");
                    } catch (Exception e) {
                        name = scope.substring("onvif://www.onvif.org/name/".length());
                    }
                }
            }
        }
        return new CamDevice(name, ip, serviceUrl);
    }
}
