package com.teltetix.ezdisplay.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import capture.ScreenCaptureTest;

/**
 * Job 16 to a USB accessory: an attached accessory reaches UsbAccessoryMirrorService through
 * LaunchScreenCastActivity; the service pings the accessory, sends its video format until the
 * accessory acknowledges it, asks for the screen (ProjectionActivity, granted here) and sends each
 * H.264 frame behind its 16-byte header. The accessory's end of the link is a loopback socket here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbAccessoryMirrorServiceTest.SocketUsbManager.class)
public class UsbAccessoryMirrorServiceTest {
    /** UsbManager whose accessory file is one end of a socket, as a phone's accessory file is a link. */
    @Implements(UsbManager.class)
    public static class SocketUsbManager extends ShadowUsbManager {
        static FileDescriptor link;

        @Implementation
        @Override
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            ParcelFileDescriptor descriptor = super.openAccessory(accessory);
            RandomAccessFile file = ReflectionHelpers.callInstanceMethod(Shadow.extract(descriptor), "getFile");
            ReflectionHelpers.setField(file, "fd", link);
            return descriptor;
        }
    }

    @After
    public void clearCodecs() {
        ShadowMediaCodec.clearCodecs();
    }

    /** Reads messages from the app until one of the type comes; returns its payload. */
    private static byte[] next(DataInputStream in, int type) throws Exception {
        while (true) {
            byte[] head = new byte[16];
            in.readFully(head);
            ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(0xF0, header.getInt(0));
            byte[] payload = new byte[header.getInt(12)];
            in.readFully(payload);
            if (head[8] == type) return payload;
        }
    }

    private static byte[] reply(int type) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(0xF0).putInt(0).put((byte) type).array();
    }

    @Test
    public void theAccessoryGetsTheFormatThenFramedH264() throws Exception {
        ScreenCaptureTest.addPassThroughEncoder(new ArrayList<>());
        ShadowSettings.setCanDrawOverlays(true);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             SocketChannel phone = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
             Socket accessory = server.accept()) {
            java.lang.reflect.Method fd = phone.getClass().getDeclaredMethod("getFD");
            fd.setAccessible(true);
            SocketUsbManager.link = (FileDescriptor) fd.invoke(phone);

            UsbAccessory attached = new UsbAccessory("StandIn", "Display", "receiver", "1.0", null, "0001");
            Activity launcher = Robolectric.buildActivity(LaunchScreenCastActivity.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                    .putExtra(UsbManager.EXTRA_ACCESSORY, attached)).setup().get();
            Intent init = shadowOf(launcher).getNextStartedService();
            ServiceController<UsbAccessoryMirrorService> service = Robolectric.buildService(UsbAccessoryMirrorService.class, init).create();
            service.startCommand(0, 1);

            accessory.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(accessory.getInputStream());
            next(in, 0x01);
            accessory.getOutputStream().write(reply(0xF1));
            ByteBuffer format = ByteBuffer.wrap(next(in, 0x05)).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(720, format.getInt());   // 1280x720 turned to the portrait screen
            assertEquals(1280, format.getInt());
            accessory.getOutputStream().write(reply(0xF5));

            Intent projection = null;
            for (int i = 0; i < 100 && projection == null; i++) {
                projection = shadowOf(service.get()).getNextStartedActivity();
                Thread.sleep(50);
            }
            Activity asking = Robolectric.buildActivity(ProjectionActivity.class, projection).setup().get();
            ScreenCaptureTest.GrantedProjection token = new ScreenCaptureTest.GrantedProjection();
            Bundle extras = new Bundle();
            extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token.asBinder());
            shadowOf(asking).receiveResult(shadowOf(asking).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtras(extras));
            service.withIntent(shadowOf(asking).getNextStartedService()).startCommand(0, 2);

            MediaCodec encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "screenCapture"), "encoder");
            byte[] idr = {0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5};
            encoder.getInputBuffer(0).put(idr);
            encoder.queueInputBuffer(0, 0, idr.length, 0, 0);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertArrayEquals(idr, next(in, 0x06));
            service.withIntent(new Intent(UsbAccessoryMirrorService.ACTION_STOP_MIRROR)).startCommand(0, 3);
        }
    }
}
