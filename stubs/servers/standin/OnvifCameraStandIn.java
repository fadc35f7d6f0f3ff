package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for an ONVIF IP camera on the LAN (a device): answers a WS-Discovery Probe on
 * 127.0.0.1:3702 (the app's search goes there when -Dapp.onvif.address=127.0.0.1) with a
 * ProbeMatch naming its device service, and serves GetCapabilities, GetProfiles and GetStreamUri
 * over HTTP. With --user/--password it refuses requests without a matching WS-Security
 * UsernameToken password digest (HTTP 400 with a NotAuthorized fault). The stream URL it gives is
 * --stream (default rtsp://127.0.0.1:8554/live); no video is served.
 *
 *     java -cp target/test-classes standin.OnvifCameraStandIn --name "Front Door" --user admin --password secret
 */
public class OnvifCameraStandIn implements AutoCloseable {
    private static final Pattern USER = Pattern.compile("<(?:\\w+:)?Username>([^<]*)<");
    private static final Pattern PASSWORD = Pattern.compile("<(?:\\w+:)?Password[^>]*>([^<]*)<");
    private static final Pattern NONCE = Pattern.compile("<(?:\\w+:)?Nonce[^>]*>([^<]*)<");
    private static final Pattern CREATED = Pattern.compile("<(?:\\w+:)?Created[^>]*>([^<]*)<");

    private final String name;
    private final String user;
    private final String password;
    private final String stream;
    private final DatagramSocket discovery;
    private final HttpServer http;
    private volatile boolean running = true;

    public OnvifCameraStandIn(String name, String user, String password, String stream, int discoveryPort) throws Exception {
        this.name = name;
        this.user = user;
        this.password = password;
        this.stream = stream;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/onvif/device_service", this::soap);
        http.start();
        discovery = new DatagramSocket(new InetSocketAddress(loopback, discoveryPort));
        Thread t = new Thread(this::answerProbes, "onvif-discovery");
        t.setDaemon(true);
        t.start();
    }

    public String serviceUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/onvif/device_service";
    }

    private void answerProbes() {
        byte[] buf = new byte[16384];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                discovery.receive(p);
                String probe = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!probe.contains("Probe") || probe.contains("ProbeMatch")) {
                    continue;
                }
                Matcher id = Pattern.compile("MessageID>([^<]+)<").matcher(probe);
                String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                        + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"><e:Header>"
                        + "<w:MessageID>uuid:" + UUID.randomUUID() + "</w:MessageID>"
                        + (id.find() ? "<w:RelatesTo>" + id.group(1) + "</w:RelatesTo>" : "")
                        + "<w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</w:Action></e:Header>"
                        + "<e:Body><d:ProbeMatches><d:ProbeMatch><d:Types>dn:NetworkVideoTransmitter</d:Types>"
                        + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/"
                        + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "</d:Scopes>"
                        + "<d:XAddrs>" + serviceUrl() + "</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion>"
                        + "</d:ProbeMatch></d:ProbeMatches></e:Body></e:Envelope>";
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
            } catch (Exception e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void soap(HttpExchange ex) {
        try {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            String req = buf.toString("UTF-8");
            String body;
            int code = 200;
            if (!authorized(req)) {
                code = 400;
                body = "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>ter:NotAuthorized</s:Value></s:Subcode></s:Code>"
                        + "<s:Reason><s:Text xml:lang=\"en\">Sender not Authorized</s:Text></s:Reason></s:Fault>";
            } else if (req.contains("GetCapabilities")) {
                body = "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Media><tt:XAddr>" + serviceUrl()
                        + "</tt:XAddr></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>";
            } else if (req.contains("GetProfiles")) {
                body = "<trt:GetProfilesResponse><trt:Profiles token=\"profile_1\" fixed=\"true\"><tt:Name>MainStream</tt:Name>"
                        + "</trt:Profiles></trt:GetProfilesResponse>";
            } else if (req.contains("GetStreamUri")) {
                body = "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>" + stream + "</tt:Uri></trt:MediaUri></trt:GetStreamUriResponse>";
            } else {
                code = 400;
                body = "<s:Fault><s:Code><s:Value>s:Receiver</s:Value></s:Code><s:Reason><s:Text>not supported</s:Text></s:Reason></s:Fault>";
            }
            byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                    + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
                    + " xmlns:tt=\"http://www.onvif.org/ver10/schema\" xmlns:ter=\"http://www.onvif.org/ver10/error\"><s:Body>"
                    + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            ex.close();
        }
    }

    /** Digest = Base64(SHA-1(nonce + created + password)), as WS-Security's UsernameToken profile. */
    private boolean authorized(String req) throws Exception {
        if (user == null || user.isEmpty()) {
            return true;
        }
        Matcher u = USER.matcher(req), p = PASSWORD.matcher(req), n = NONCE.matcher(req), c = CREATED.matcher(req);
        if (!(u.find() && p.find() && n.find() && c.find()) || !user.equals(u.group(1))) {
            return false;
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(Base64.getDecoder().decode(n.group(1).trim()));
        sha1.update(c.group(1).trim().getBytes(StandardCharsets.UTF_8));
        sha1.update(password.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sha1.digest()).equals(p.group(1).trim());
    }

    @Override
    public void close() {
        running = false;
        discovery.close();
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String name = "IP Camera", user = "", password = "", stream = "rtsp://127.0.0.1:8554/live";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--name": name = args[i + 1]; break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                case "--stream": stream = args[i + 1]; break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        OnvifCameraStandIn cam = new OnvifCameraStandIn(name, user, password, stream, 3702);
        System.out.println("ONVIF camera \"" + name + "\" on 127.0.0.1:3702, service " + cam.serviceUrl());
        Thread.currentThread().join();
    }
}
