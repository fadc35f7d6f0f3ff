/*
 * Runs the ONVIF connection steps one after another on its own thread, each through call, which
 * wraps a body in a SOAP 1.2 envelope, adds the security header when credentials exist and throws
 * on a refusal. The camera's profile list is rebuilt from the replies, and any exception along the
 * way ends the run as a failure.
 */
package discovery;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ipcamdevice.CamDevice;
import ipcamdevice.CamStreamProfile;

/**
 * Connects to an ONVIF camera over its SOAP services: GetCapabilities (where the media service
 * is), GetProfiles, then GetStreamUri for each profile. When the camera has credentials set they
 * go in a WS-Security UsernameToken with a password digest. The result comes to the callback on
 * this thread: success with the first stream URI, or failure with the reason (a camera that wants
 * credentials refuses with 400/401 or a SOAP fault).
 */
public class DeviceConnectTask extends Thread {
    public interface ConnectCallback {
        void onConnectResult(boolean success, CamDevice device, String message);
    }

    /**
     * The patterns accept any namespace prefix or none, so "<tt:Uri>" and "<Uri>" both match; in
     * PROFILE the first group is the profile token and the second is the profile body.
     */
    private static final Pattern MEDIA_XADDR = Pattern.compile("<(?:\\w+:)?Media>\\s*<(?:\\w+:)?XAddr>([^<]+)</", Pattern.DOTALL);
    private static final Pattern PROFILE = Pattern.compile("<(?:\\w+:)?Profiles[^>]*token=\"([^\"]+)\"[^>]*>(.*?)</(?:\\w+:)?Profiles>", Pattern.DOTALL);
    private static final Pattern NAME = Pattern.compile("<(?:\\w+:)?Name>([^<]*)</(?:\\w+:)?Name>");
    private static final Pattern URI = Pattern.compile("<(?:\\w+:)?Uri>([^<]+)</(?:\\w+:)?Uri>");

    private final CamDevice device;
    private final ConnectCallback callback;

    public DeviceConnectTask(CamDevice device, Context context, ConnectCallback callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String capabilities = call(device.getServiceUrl(),
                    "<GetCapabilities xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><Category>Media</Category></GetCapabilities>");
            Matcher media = MEDIA_XADDR.matcher(capabilities);
            // When the capabilities name no media service, the device service address is asked for
            // the profiles instead.
            String mediaUrl = media.find() ? media.group(1).trim() : device.getServiceUrl();
            String profiles = call(mediaUrl, "<GetProfiles xmlns=\"http://www.onvif.org/ver10/media/wsdl\"/>");
            // The list is cleared first, so running the task again on the same device does not
            // stack up old profiles.
            device.getProfiles().clear();
            Matcher p = PROFILE.matcher(profiles);
            while (p.find()) {
                Matcher name = NAME.matcher(p.group(2));
                // A profile without a Name element is named by its token.
                CamStreamProfile profile = new CamStreamProfile(p.group(1), name.find() ? name.group(1) : p.group(1));
                String uri = call(mediaUrl, "<GetStreamUri xmlns=\"http://www.onvif.org/ver10/media/wsdl\">"
                        + "<StreamSetup><Stream xmlns=\"http://www.onvif.org/ver10/schema\">RTP-Unicast</Stream>"
                        + "<Transport xmlns=\"http://www.onvif.org/ver10/schema\"><Protocol>RTSP</Protocol></Transport></StreamSetup>"
                        + "<ProfileToken>" + profile.getToken() + "</ProfileToken></GetStreamUri>");
                Matcher u = URI.matcher(uri);
                // A profile whose stream request yields no Uri is left out of the list.
                if (u.find()) {
                    profile.setStreamUri(u.group(1).trim().replace("&amp;", "&"));
                    device.getProfiles().add(profile);
                }
            }
            if (device.getProfiles().isEmpty()) {
                callback.onConnectResult(false, device, "no stream");
            } else {
                callback.onConnectResult(true, device, device.getProfiles().get(0).getStreamUri());
            }
        } catch (Exception e) {
            // An exception with no message gives the text "null"; the callback still runs on this
            // worker thread.
            callback.onConnectResult(false, device, String.valueOf(e.getMessage()));
        }
    }

    private String call(String url, String body) throws Exception {
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">"
                + security() + "<s:Body>" + body + "</s:Body></s:Envelope>";
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Each request may spend up to 5 s connecting and 5 s waiting for data.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        int code;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            code = conn.getResponseCode();
            // From status 400 up the body is in the error stream, which can be null when there is
            // no body.
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                if (in != null) {
                    byte[] b = new byte[4096];
                    int n;
                    while ((n = in.read(b)) > 0) {
                        buf.write(b, 0, n);
                    }
                }
            }
        } finally {
            // The connection is dropped even when reading fails; the exception then leaves call.
            conn.disconnect();
        }
        String reply = buf.toString("UTF-8");
        // A SOAP fault can come with a 2xx status, so a reply that holds a prefixed Fault element
        // also counts as refused.
        if (code >= 400 || reply.contains(":Fault>")) {
            throw new Exception("camera refused: HTTP " + code);
        }
        return reply;
    }

    private String security() throws Exception {
        // With no username the envelope has no header, and the camera is asked without
        // credentials.
        if (device.getUsername() == null || device.getUsername().isEmpty()) {
            return "";
        }
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = format.format(new Date());
        // The digest is Base64(SHA-1(nonce bytes + Created text + password)), where Created is the
        // current UTC time in yyyy-MM-dd'T'HH:mm:ss'Z' form; the camera recomputes it from the
        // Nonce and Created sent beside it, so all three must match what was hashed.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(nonce);
        sha1.update(created.getBytes(StandardCharsets.UTF_8));
        sha1.update(String.valueOf(device.getPassword()).getBytes(StandardCharsets.UTF_8));
        String digest = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
        return "<s:Header><Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<UsernameToken><Username>" + device.getUsername() + "</Username>"
                + "<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">"
                + digest + "</Password><Nonce>" + Base64.encodeToString(nonce, Base64.NO_WRAP) + "</Nonce>"
                + "<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
                + created + "</Created></UsernameToken></Security></s:Header>";
    }
}
