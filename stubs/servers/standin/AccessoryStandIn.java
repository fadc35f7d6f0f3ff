package standin;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stands in for the USB accessory (AOA display) that UsbAccessoryMirrorService mirrors to. The USB
 * link is a byte stream, here a loopback TCP connection. Packets both ways: a 16-byte
 * little-endian header [magic 0xF0, sequence, type byte, 3 reserved bytes, payload length] and the
 * payload. It answers a ping (0x01) with 0xF1 and a video format (0x05: width, height) with 0xF5,
 * and keeps what it gets under --out: H.264 frames (0x06) appended to stream.h264, every packet in
 * accessory.log.
 *
 *     java -cp target/test-classes standin.AccessoryStandIn --port 0 --out standin-out
 */
public class AccessoryStandIn implements AutoCloseable {
    private final ServerSocket server;
    private final File out;
    private volatile int width;
    private volatile int height;
    private volatile int frames;

    public AccessoryStandIn(int port, File out) throws IOException {
        this.out = out;
        out.mkdirs();
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "accessory-standin");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The last video format the phone announced, and how many frames came after it. */
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getFrames() { return frames; }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket link = server.accept();
                 PrintWriter log = new PrintWriter(new FileOutputStream(new File(out, "accessory.log"), true), true);
                 FileOutputStream stream = new FileOutputStream(new File(out, "stream.h264"), true)) {
                DataInputStream in = new DataInputStream(link.getInputStream());
                OutputStream reply = link.getOutputStream();
                byte[] head = new byte[16];
                while (true) {
                    in.readFully(head);
                    ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    int magic = header.getInt(0);
                    int seq = header.getInt(4);
                    int type = head[8] & 0xff;
                    int length = header.getInt(12);
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    log.println("seq " + seq + " type 0x" + Integer.toHexString(type) + " length " + length
                            + (magic != 0xF0 ? " bad magic 0x" + Integer.toHexString(magic) : ""));
                    if (magic != 0xF0) {
                        continue;
                    }
                    if (type == 0x01) {
                        reply.write(header(0xF1, seq));
                    } else if (type == 0x05) {
                        ByteBuffer format = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                        width = format.getInt(0);
                        height = format.getInt(4);
                        frames = 0;
                        log.println("format " + width + "x" + height);
                        reply.write(header(0xF5, seq));
                    } else if (type == 0x06) {
                        stream.write(payload);
                        stream.flush();
                        frames++;
                    }
                    reply.flush();
                }
            } catch (IOException e) {
                // the phone closed the link, or the stand-in was closed
            }
        }
    }

    private static byte[] header(int type, int seq) {
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0xF0).putInt(seq).put((byte) type).put(new byte[3]).putInt(0);
        return b.array();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        File out = new File("standin-out");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--out")) out = new File(args[i + 1]);
        }
        AccessoryStandIn standIn = new AccessoryStandIn(port, out);
        System.out.println("accessory stand-in on 127.0.0.1:" + standIn.getPort() + ", writing to " + out);
        Thread.currentThread().join();
    }
}
