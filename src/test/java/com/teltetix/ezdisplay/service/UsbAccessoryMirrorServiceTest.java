/*
 * Runs UsbAccessoryMirrorService against an AccessoryStandIn listening on loopback. The
 * SocketUsbManager shadow swaps the accessory file's descriptor for the phone side of a connected
 * SocketChannel, so whatever the service writes to the accessory arrives at the display.
 * attachAndGrant performs the shared setup in order: pass-through encoder, descriptor link, and
 * LaunchScreenCastActivity with an attach intent. It then runs the service that activity starts,
 * waits for the format exchange and grants the projection through ProjectionActivity. One test
 * queues bytes on the encoder and reads them back from the display's stream file; the other stops
 * casting and checks the notification, foreground state and projection.
 */
package com.teltetix.ezdisplay.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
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

import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import capture.ScreenCaptureTest;
import standin.AccessoryStandIn;
import testsupport.StandInReceiver;

/**
 * Job 16 to a USB accessory: an attached accessory reaches UsbAccessoryMirrorService through
 * LaunchScreenCastActivity; the service pings the accessory, sends its video format until the
 * accessory acknowledges it, asks for the screen (ProjectionActivity, granted here) and sends each
 * H.264 frame behind its 16-byte header to the accessory stand-in, over a loopback socket that
 * stands for the accessory file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbAccessoryMirrorServiceTest.SocketUsbManager.class)
public class UsbAccessoryMirrorServiceTest {
    /** UsbManager whose accessory file is one end of a socket, as a phone's accessory file is a link. */
    @Implements(UsbManager.class)
    public static class SocketUsbManager extends ShadowUsbManager {
        /**
         * Set by attachAndGrant before the service opens the accessory. It is static because
         * Robolectric creates the shadow instance itself, and every openAccessory call uses the
         * same value.
         */
        static FileDescriptor link;

        @Implementation
        @Override
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            // Lets ShadowUsbManager create the descriptor, then overwrites the fd field of its
            // backing RandomAccessFile with the socket's descriptor. Reads and writes through the
            // returned ParcelFileDescriptor then go over the socket.
            ParcelFileDescriptor descriptor = super.openAccessory(accessory);
            RandomAccessFile file = ReflectionHelpers.callInstanceMethod(Shadow.extract(descriptor), "getFile");
            ReflectionHelpers.setField(file, "fd", link);
            return descriptor;
        }
    }

    @After
    public void clearCodecs() {
        // Clears the codec registered by attachAndGrant's pass-through encoder so each test
        // registers its own.
        ShadowMediaCodec.clearCodecs();
    }

    /**
     * The accessory attached (its file linked to the stand-in through phone), the service started from
     * LaunchScreenCastActivity, the format sent, and the screen granted with token.
     */
    private static ServiceController<UsbAccessoryMirrorService> attachAndGrant(AccessoryStandIn display, SocketChannel phone,
            ScreenCaptureTest.GrantedProjection token) throws Exception {
        ScreenCaptureTest.addPassThroughEncoder(new ArrayList<>());
        ShadowSettings.setCanDrawOverlays(true);
        // SocketChannel has no public accessor for its descriptor, so getFD is looked up on the
        // runtime class and called reflectively; getDeclaredMethod throws if that class does not
        // declare it.
        java.lang.reflect.Method fd = phone.getClass().getDeclaredMethod("getFD");
        fd.setAccessible(true);
        SocketUsbManager.link = (FileDescriptor) fd.invoke(phone);

        // The attach intent carries this accessory to LaunchScreenCastActivity. The intent that
        // activity starts is the one the service is built and started with.
        UsbAccessory attached = new UsbAccessory("StandIn", "Display", "receiver", "1.0", null, "0001");
        Activity launcher = Robolectric.buildActivity(LaunchScreenCastActivity.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, attached)).setup().get();
        Intent init = shadowOf(launcher).getNextStartedService();
        ServiceController<UsbAccessoryMirrorService> service = Robolectric.buildService(UsbAccessoryMirrorService.class, init).create();
        service.startCommand(0, 1);

        // ping answered, then the format: the stand-in keeps it (1280x720 turned to the portrait screen)
        StandInReceiver.await(() -> display.getWidth() == 720 && display.getHeight() == 1280, 10000);

        Intent projection = null;
        // Polls the service's started activities up to 100 times, 50 ms apart, about five seconds
        // in all, waiting for the projection request; if none arrives, projection stays null.
        for (int i = 0; i < 100 && projection == null; i++) {
            projection = shadowOf(service.get()).getNextStartedActivity();
            Thread.sleep(50);
        }
        Activity asking = Robolectric.buildActivity(ProjectionActivity.class, projection).setup().get();
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token.asBinder());
        // Answers the activity that ProjectionActivity started with RESULT_OK and the token's
        // binder. The service intent ProjectionActivity then starts is delivered with start id 2.
        shadowOf(asking).receiveResult(shadowOf(asking).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtras(extras));
        service.withIntent(shadowOf(asking).getNextStartedService()).startCommand(0, 2);
        return service;
    }

    @Test
    public void theAccessoryGetsTheFormatThenFramedH264() throws Exception {
        java.io.File out = java.nio.file.Files.createTempDirectory("accessory").toFile();
        try (AccessoryStandIn display = new AccessoryStandIn(0, out);
             SocketChannel phone = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), display.getPort()))) {
            ServiceController<UsbAccessoryMirrorService> service = attachAndGrant(display, phone, new ScreenCaptureTest.GrantedProjection());

            // Here the encoder sits under the private field screenCapture; renaming either field
            // breaks this lookup.
            MediaCodec encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "screenCapture"), "encoder");
            byte[] idr = {0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5};
            encoder.getInputBuffer(0).put(idr);
            encoder.queueInputBuffer(0, 0, idr.length, 0, 0);
            // Idles the main looper so work posted there runs, then waits for the display to count
            // one frame and compares its stream file with the queued bytes.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            StandInReceiver.await(() -> display.getFrames() == 1, 10000);
            assertArrayEquals(idr, java.nio.file.Files.readAllBytes(new java.io.File(out, "stream.h264").toPath()));
            // Sends the stop action while the socket is still open, before try-with-resources
            // closes the channel and the display.
            service.withIntent(new Intent(UsbAccessoryMirrorService.ACTION_STOP_MIRROR)).startCommand(0, 3);
        }
    }

    @Test
    public void stopCastingBeforeTheScreenShowsEndsTheNotificationAndForeground() throws Exception {
        java.io.File out = java.nio.file.Files.createTempDirectory("accessory").toFile();
        try (AccessoryStandIn display = new AccessoryStandIn(0, out);
             SocketChannel phone = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), display.getPort()))) {
            ScreenCaptureTest.GrantedProjection token = new ScreenCaptureTest.GrantedProjection();
            ServiceController<UsbAccessoryMirrorService> service = attachAndGrant(display, phone, token);
            NotificationManager notifications = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
            // Exactly one notification is shown while casting. The stop below must remove it, end
            // the foreground state and stop the projection, even though the virtual display never
            // resumed.
            assertEquals(1, shadowOf(notifications).size());

            // "Stop casting" tapped before the virtual display has resumed (here it never does)
            service.withIntent(new Intent(UsbAccessoryMirrorService.ACTION_STOP_MIRROR)).startCommand(0, 3);

            assertEquals(0, shadowOf(notifications).size());
            assertTrue(shadowOf(service.get()).isForegroundStopped());
            assertTrue(token.stopped);
        }
    }
}
