/*
 * Carries frames between this app and one receiver over a single TCP socket. The constructor
 * queues the hello and starts a daemon thread. That thread connects, starts a writer thread that
 * drains the outgoing queue, then reads frames in a loop and dispatches them. Callers only ever
 * queue frames through send. The reader updates the shared region and layout fields and calls
 * listeners on its own thread, and it fills the queue that checkAuthorization waits on. The first
 * failure on either thread, or a denied hello, marks the link failed, closes the socket and
 * notifies the error and connection listeners once.
 */
package com.teltetix.stream;

import android.graphics.YuvImage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One TCP link to a receiver. The wire: frames of one type byte, a 4-byte big-endian length and
 * the payload. Control payloads are UTF-8 JSON.
 * <pre>
 * to receiver:   H hello {client,api[,passcode]}   A authorization {w,h}   R resend last image
 *                J JPEG bytes   Y YUV (int w,h,format,rotation + NV21 bytes)   V H.264 bytes
 *                U audio bytes   K key {key}   M media command {cmd,...}   S subtitle (name\n bytes)
 *                C JSON-RPC "version:json"
 * from receiver: h hello {name,regions,layout[,result]}   a authorization {result,w,h,position}
 *                e event {event: start_displaying|stop_displaying|disconnect|position|layout|region}
 *                m media event {event: start|duration|time|pause|resume|stop|error,...}
 *                c JSON-RPC "version:json"
 * </pre>
 * The link opens in the background; frames queue until it is open and go out in order.
 */
public class RemoteDisplayConnection implements MultiRegionsStatus {
    /**
     * Frame types this end sends; each one becomes the first byte of a frame. The lower-case types
     * on the next line are the ones the receiver sends.
     */
    public static final int HELLO = 'H', AUTHORIZE = 'A', RESEND = 'R', JPEG = 'J', YUV = 'Y', H264 = 'V',
            AUDIO = 'U', KEY = 'K', MEDIA = 'M', SUBTITLE = 'S', JSONRPC = 'C';
    public static final int HELLO_REPLY = 'h', AUTHORIZE_REPLY = 'a', EVENT = 'e', MEDIA_EVENT = 'm', JSONRPC_REPLY = 'c';
    /**
     * Milliseconds allowed for the TCP connect; a slower connect fails the link.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    /**
     * Milliseconds that checkAuthorization waits for an authorization reply before it answers
     * FAILED.
     */
    private static final int REPLY_TIMEOUT = 5000;
    /**
     * Sentinel that tells the writer to stop. It is matched by identity, so it cannot be mistaken
     * for a real frame, which is always at least 5 bytes long.
     */
    private static final byte[] END = new byte[0];

    public enum AuthorizationResult {
        ALLOW, DENY, FAILED
    }

    public interface ErrorListener {
        void onConnectionFailed(RemoteDisplayConnection connection, Exception cause);
    }

    /**
     * Remote requests and status changes; implement the ones needed.
     */
    public interface ConnectionListener {
        default void requestToStartDisplaying(RemoteDisplayConnection connection, int width, int height) {
        }

        default void requestToStopDisplaying(RemoteDisplayConnection connection) {
        }

        default void positionDidChange(RemoteDisplayConnection connection, int position, int length) {
        }

        default void requestToDisconnect(RemoteDisplayConnection connection) {
        }

        default void onConnected(RemoteDisplayConnection connection) {
        }

        default void onDisconnected(RemoteDisplayConnection connection) {
        }

        default void onLayoutChanged(RemoteDisplayConnection connection, int regions, int index) {
        }

        default void onRegionChanged(RemoteDisplayConnection connection, int regions, int index) {
        }
    }

    /**
     * Every frame the receiver sends, for the apis that read media events and messages.
     */
    public interface DataListener {
        void onData(RemoteDisplayConnection connection, int type, byte[] payload);
    }

    private final InetAddress address;
    private final int port;
    private final JSONObject hello;
    private final CopyOnWriteArrayList<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<DataListener> dataListeners = new CopyOnWriteArrayList<>();
    /**
     * Complete encoded frames waiting for the writer, in send order. Frames queued before the
     * socket opens wait here until it does.
     */
    private final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    /**
     * Parsed authorization replies. The reader thread fills this queue and checkAuthorization
     * drains it.
     */
    private final LinkedBlockingQueue<JSONObject> authorizationReplies = new LinkedBlockingQueue<>();
    private volatile Socket socket;
    private volatile boolean closed;
    /**
     * The first exception that ended the link. Once it is set, send throws and fail ignores any
     * later error.
     */
    private volatile Exception failure;
    private volatile boolean helloAnswered;
    /**
     * The last JPEG sent, kept for resendLastImage; it is read and written only under the lock on
     * this object.
     */
    private byte[] lastImage;
    /**
     * The grid granted by the last allowed authorization (1 by 1 before any), plus the receiver's
     * current region count and layout index. The reader thread writes the last two.
     */
    private volatile int width = 1, height = 1, regionCount, layoutIndex;

    public RemoteDisplayConnection(InetAddress address, int port, JSONObject hello) {
        this.address = address;
        this.port = port;
        // A null hello becomes an empty JSON object, so the link still opens with a hello frame.
        this.hello = hello != null ? hello : new JSONObject();
        byte[] h = this.hello.toString().getBytes(StandardCharsets.UTF_8);
        // The hello is queued before the thread starts, so it is always the first frame the writer
        // sends.
        outgoing.offer(frame(HELLO, h, 0, h.length));
        // A daemon thread, so an open link never keeps the process alive.
        Thread thread = new Thread(this::run, "RemoteDisplay-" + address + ":" + port);
        thread.setDaemon(true);
        thread.start();
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    /** This end's address on the link (null until connected). */
    public InetAddress getLocalAddress() {
        Socket s = socket;
        return s != null ? s.getLocalAddress() : null;
    }

    /** True once the receiver answered the hello. */
    public boolean isReady() {
        return helloAnswered && failure == null && !closed;
    }

    public boolean isClosed() {
        return closed || failure != null;
    }

    private void run() {
        try {
            Socket s = new Socket();
            // Blocks this background thread for up to CONNECT_TIMEOUT; a refused or timed-out
            // connect goes to fail.
            s.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            // Published only after the connect succeeds, so getLocalAddress and closeNow see null
            // until then.
            socket = s;
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            // Writing runs on its own thread, so a slow send never stops the reader from taking in
            // replies and events.
            Thread writer = new Thread(() -> write(s, out), "RemoteDisplayWriter");
            writer.setDaemon(true);
            writer.start();
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                // The frame header is one type byte followed by a big-endian int length. A type of
                // -1 means the receiver closed its end.
                int type = in.read();
                if (type < 0) {
                    throw new IOException("closed by receiver");
                }
                // Example: the bytes 'e', 00 00 00 1A and then 26 bytes of JSON give type EVENT
                // with a 26-byte payload, and readFully waits for all 26. A negative length throws
                // here and fails the link.
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                dispatch(type, payload);
            }
        } catch (Exception e) {
            // Any failure while connecting, reading or dispatching ends the link, including the
            // IllegalStateException thrown for a denied hello.
            fail(e);
        }
    }

    /**
     * Writes the queued frames; after close() it writes what is still queued, then closes.
     */
    private void write(Socket s, DataOutputStream out) {
        try {
            while (true) {
                byte[] frame = outgoing.take();
                if (frame == END) {
                    break;
                }
                out.write(frame);
                // Flushes only when nothing else is waiting, so a burst of frames goes out in
                // fewer writes.
                if (outgoing.isEmpty()) {
                    out.flush();
                }
            }
            // Reached after END, once everything queued before close() has been written. Closing
            // the socket makes the reader's read fail, and fail then ignores that error because
            // closed is already set.
            out.flush();
            s.close();
        } catch (Exception e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        // Only the first failure is handled; a later one from the other thread, or one after
        // close(), returns here.
        if (closed || failure != null) {
            return;
        }
        failure = e;
        // Closing the socket unblocks the reader, and the END offered next wakes a writer blocked
        // in take so that its thread ends too.
        closeNow();
        outgoing.offer(END);
        // Listeners run on whichever thread failed: error listeners first, then onDisconnected on
        // each connection listener.
        for (ErrorListener l : errorListeners) {
            l.onConnectionFailed(this, e);
        }
        for (ConnectionListener l : listeners) {
            l.onDisconnected(this);
        }
    }

    private void dispatch(int type, byte[] payload) throws JSONException {
        // Only hello replies, authorization replies and events are parsed as JSON; media events
        // and JSON-RPC replies reach just the data listeners. A malformed JSON payload throws and
        // fails the link.
        if (type == HELLO_REPLY || type == AUTHORIZE_REPLY || type == EVENT) {
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            if (type == HELLO_REPLY) {
                if ("denied".equals(json.optString("result"))) {
                    throw new IllegalStateException("refused by receiver");
                }
                // If the reply lacks these keys, the previous values are kept.
                regionCount = json.optInt("regions", regionCount);
                layoutIndex = json.optInt("layout", layoutIndex);
                // Set before onConnected runs, so isReady already returns true inside that
                // callback.
                helloAnswered = true;
                for (ConnectionListener l : listeners) {
                    l.onConnected(this);
                }
            } else if (type == AUTHORIZE_REPLY) {
                authorizationReplies.offer(json);
            } else {
                dispatchEvent(json);
            }
        }
        // Every frame, parsed or not, is then passed raw to each data listener.
        for (DataListener l : dataListeners) {
            l.onData(this, type, payload);
        }
    }

    private void dispatchEvent(JSONObject json) {
        String event = json.optString("event");
        // The shared fields are updated before any listener runs, so each listener sees the new
        // values. A layout event carries its index under "index", whereas the hello reply uses
        // "layout".
        if (event.equals("layout") || event.equals("region")) {
            regionCount = json.optInt("regions", regionCount);
            layoutIndex = json.optInt("index", layoutIndex);
        }
        // These callbacks run on the reader thread, so a listener that blocks holds up every later
        // frame. Unknown events are ignored.
        for (ConnectionListener l : listeners) {
            switch (event) {
                case "start_displaying":
                    l.requestToStartDisplaying(this, json.optInt("w"), json.optInt("h"));
                    break;
                case "stop_displaying":
                    l.requestToStopDisplaying(this);
                    break;
                case "disconnect":
                    l.requestToDisconnect(this);
                    break;
                case "position":
                    l.positionDidChange(this, json.optInt("position"), json.optInt("length"));
                    break;
                case "layout":
                case "region":
                    if (event.equals("layout")) {
                        l.onLayoutChanged(this, regionCount, layoutIndex);
                    } else {
                        l.onRegionChanged(this, regionCount, layoutIndex);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Queues one frame. Throws when the link has failed or is closed.
     */
    public void send(int type, byte[] payload, int offset, int length) throws IOException {
        // After close() or a failure this throws, with the failure as its cause when there is one.
        if (failure != null || closed) {
            throw new IOException("not connected to " + address + ":" + port, failure);
        }
        outgoing.offer(frame(type, payload, offset, length));
    }

    private static byte[] frame(int type, byte[] payload, int offset, int length) {
        // Example: a 9-byte payload gives a 14-byte frame: the type byte, 00 00 00 09 (ByteBuffer
        // is big-endian by default), then the 9 bytes starting at offset. The bytes are copied, so
        // the caller may reuse its array.
        ByteBuffer frame = ByteBuffer.allocate(5 + length);
        frame.put((byte) type).putInt(length).put(payload, offset, length);
        return frame.array();
    }

    public void send(int type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        send(type, data, 0, data.length);
    }

    public void close() {
        // Only marks the link closed and queues END. The writer still sends what was already
        // queued and then closes the socket, while any later send throws at once.
        if (!closed) {
            closed = true;
            outgoing.offer(END);
        }
    }

    private void closeNow() {
        // closed is set before the socket closes, so the error this causes in the reader is
        // ignored by fail.
        closed = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void addErrorListener(ErrorListener l) {
        errorListeners.add(l);
    }

    public void removeErrorListener(ErrorListener l) {
        errorListeners.remove(l);
    }

    public void addListener(ConnectionListener l) {
        listeners.add(l);
    }

    public void removeListener(ConnectionListener l) {
        listeners.remove(l);
    }

    public void addDataListener(DataListener l) {
        dataListeners.add(l);
    }

    public void removeDataListener(DataListener l) {
        dataListeners.remove(l);
    }

    /**
     * Asks for a place in a grid of width columns and height rows and waits for the answer.
     */
    public AuthorizationResult checkAuthorization(int width, int height) {
        try {
            // Drops replies left over from earlier requests that timed out.
            authorizationReplies.clear();
            send(AUTHORIZE, new JSONObject().put("w", width).put("h", height).toString());
            // Blocks the caller for up to REPLY_TIMEOUT. On the reader thread, which is the one
            // that fills this queue, this would always end in FAILED.
            JSONObject reply = authorizationReplies.poll(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
            if (reply == null) {
                return AuthorizationResult.FAILED;
            }
            // Any result other than "allow", including a missing one, counts as DENY.
            if (!"allow".equals(reply.optString("result"))) {
                return AuthorizationResult.DENY;
            }
            // The receiver may grant a different grid, and a missing key keeps the requested size.
            // Example: asking for 2 by 2 and getting {result: allow, w: 3, h: 1} stores a 3 by 1
            // grid.
            this.width = reply.optInt("w", width);
            this.height = reply.optInt("h", height);
            return AuthorizationResult.ALLOW;
        } catch (Exception e) {
            // A closed link, a JSON error or an interrupted wait all give FAILED.
            return AuthorizationResult.FAILED;
        }
    }

    public void sendJpegEncodedScreenData(InputStream input) throws IOException {
        // The whole stream is read into memory before the frame is queued.
        byte[] jpeg = readAll(input);
        synchronized (this) {
            lastImage = jpeg;
        }
        send(JPEG, jpeg, 0, jpeg.length);
    }

    public void resendLastImage() throws IOException {
        byte[] image;
        synchronized (this) {
            image = lastImage;
        }
        // If no JPEG has been sent yet, an empty RESEND frame is sent instead, which is 5 bytes on
        // the wire.
        if (image != null) {
            send(JPEG, image, 0, image.length);
        } else {
            send(RESEND, new byte[0], 0, 0);
        }
    }

    public void sendYuvScreenData(YuvImage image, int rotation) throws IOException {
        byte[] data = image.getYuvData();
        // Four big-endian ints (width, height, format, rotation) form a 16-byte header before the
        // pixel bytes. Example: a 640 by 480 NV21 image has 460800 data bytes, giving a
        // 460816-byte payload.
        ByteBuffer frame = ByteBuffer.allocate(16 + data.length);
        frame.putInt(image.getWidth()).putInt(image.getHeight()).putInt(image.getYuvFormat()).putInt(rotation).put(data);
        send(YUV, frame.array(), 0, frame.capacity());
    }

    public void sendH264EncodedScreenData(byte[] data, int offset, int length) throws IOException {
        send(H264, data, offset, length);
    }

    public void sendAudioEncodedData(InputStream input) throws IOException {
        byte[] data = readAll(input);
        send(AUDIO, data, 0, data.length);
    }

    public void sendKeyEvent(int key) throws IOException {
        try {
            // A JSONException from put is rethrown as an IOException, so callers handle a single
            // exception type.
            send(KEY, new JSONObject().put("key", key).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static byte[] readAll(InputStream input) throws IOException {
        // A null stream is rejected with IllegalArgumentException, not IOException.
        if (input == null) {
            throw new IllegalArgumentException("no data");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        // Copies until the end of the stream; the stream itself is not closed here.
        while ((n = input.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getRegionCount() {
        return regionCount;
    }

    @Override
    public int getLayoutIndex() {
        return layoutIndex;
    }
}
