/*
 * Serves a single content or file Uri over plain HTTP so the receiver can fetch it by URL. start
 * binds the socket and runs an acceptor thread that hands each connection to a thread of its own
 * running serve. stop closes the socket, which ends the acceptor loop. getBaseUrl reads the bound
 * port from serverSocket, so it needs start to have run first.
 */
package stream;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * A small HTTP server on the phone that serves one local file (a content or file Uri) to the receiver, so
 * that the receiver can fetch it: GET or HEAD of "/<file name>" answers the file, any other path 404. It
 * listens on the given address (all addresses when none is given) and port (any free port for 0);
 * getBaseUrl is the address the receiver reaches it at.
 */
public class StreamServer {
    private final Context context;
    private final Uri uri;
    private final String address;
    private final int port;
    private ServerSocket serverSocket;

    public StreamServer(Context context, Uri uri, int port) {
        this(context, uri, null, port);
    }

    public StreamServer(Context context, Uri uri, String address, int port) {
        this.context = context;
        this.uri = uri;
        this.address = address;
        this.port = port;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        // Binding runs on the caller's thread, so a taken port or a bad address throws from start
        // rather than inside the acceptor.
        serverSocket.bind(address == null ? new InetSocketAddress(port) : new InetSocketAddress(InetAddress.getByName(address), port));
        final ServerSocket server = serverSocket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "StreamServer-client").start();
                    } catch (IOException e) {
                        // accept throws once stop has closed the socket, so any IOException ends
                        // the acceptor instead of looping on a closed socket.
                        return;
                    }
                }
            }
        }, "StreamServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    public String getBaseUrl() {
        String host = address != null ? address : localAddress();
        return "http://" + host + ":" + serverSocket.getLocalPort();
    }

    /** The phone's own IPv4 address on its network (loopback when it has none). */
    private static String localAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped, and the first private-range
                // IPv4 address found wins.
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
                }
            }
        } catch (IOException ignored) {
        }
        // Reached when no interface qualifies or listing the interfaces throws.
        return "127.0.0.1";
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            // ISO-8859-1 maps each byte to one char, so the request line is read byte for byte.
            // The loop below drains the headers up to the blank line before any answer is written.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            OutputStream out = s.getOutputStream();
            String[] parts = request == null ? new String[0] : request.split(" ");
            String name = uri.getLastPathSegment();
            // Only the path counts: the query after '?' is dropped and percent escapes are
            // decoded, so GET /my%20clip.mp4?x=1 matches a Uri whose last segment is "my
            // clip.mp4".
            String path = parts.length > 1 ? Uri.decode(parts[1].split("\\?")[0]) : "";
            // A missing request line, a request with no target, a Uri without a last segment and
            // any other path all get an empty 404.
            if (parts.length < 2 || name == null || !path.equals("/" + name)) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            long length = -1;
            // Only a file Uri gives a known length. For a content Uri no Content-Length is sent,
            // and Connection: close marks where the body ends.
            if ("file".equals(uri.getScheme())) length = new java.io.File(uri.getPath()).length();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                    + (length >= 0 ? "Content-Length: " + length + "\r\n" : "") + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // HEAD gets the same headers but no body. Any other method asking for the right path
            // is also answered 200 with no body.
            if (parts[0].equals("GET")) {
                try (InputStream file = context.getContentResolver().openInputStream(uri)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = file.read(buf)) != -1) out.write(buf, 0, n);
                }
            }
            out.flush();
        } catch (IOException ignored) {
        }
    }
}
