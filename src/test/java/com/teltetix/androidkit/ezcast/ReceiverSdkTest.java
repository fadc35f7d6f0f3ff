/*
 * Runs EzCastSdk against a ReceiverStandIn on the loopback interface and checks each API end to
 * end: discovery, authorization followed by JPEG display, URL playback, and JSON-RPC messaging.
 * The receiver lives in a static field and is started once for the whole class. Each test builds a
 * fresh SDK pointed at the receiver's discovery port through a system property. findReceiver must
 * run before any API builder, because every builder takes the discovered DeviceInfo. await idles
 * Robolectric's main looper between polls so that work posted there gets to run.
 */
package com.teltetix.androidkit.ezcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.falcon.Falcon;
import com.teltetix.falcon.LanDiscovery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.filter.Predicate;
import standin.ReceiverStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReceiverSdkTest {
    /**
     * Static, so one receiver started by the first setUp serves every test in the class.
     */
    private static ReceiverStandIn receiver;
    private EzCastSdk sdk;

    @Before
    public void setUp() throws Exception {
        // Only the first setUp creates and starts the receiver; its discovery port is read back
        // from it below rather than chosen here.
        if (receiver == null) {
            Map<String, String> options = new HashMap<>();
            options.put("name", "Meeting Room");
            options.put("out", Files.createTempDirectory("standin").toString());
            receiver = new ReceiverStandIn(options).start(0, 0, 0);
        }
        // Set on every setUp and before the SDK is created, so each new SDK's discovery is aimed
        // at the receiver's loopback port.
        System.setProperty(LanDiscovery.TARGET_PROPERTY, "127.0.0.1:" + receiver.getDiscoveryPort());
        sdk = new EzCastSdk(RuntimeEnvironment.getApplication(), "key", "secret");
        // The filter accepts every projector, so the search is not narrowed by device type.
        sdk.init(null, (Predicate<Falcon.ProjectorInfo>) p -> true);
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s plus idle time), idling the main looper each
     * round. It then asserts the condition, so a timeout fails the test instead of returning
     * quietly.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Searches until the first device is added, stops the finder and returns that device; removals
     * are ignored.
     */
    private DeviceInfo findReceiver() throws InterruptedException {
        final List<DeviceInfo> found = new ArrayList<>();
        DeviceFinder finder = sdk.getDeviceFinder();
        finder.addListener(new DeviceFinder.Listener() {
            @Override
            public void onDeviceAdded(DeviceFinder f, DeviceInfo device) {
                found.add(device);
            }

            @Override
            public void onDeviceRemoved(DeviceFinder f, DeviceInfo device) {
            }
        });
        finder.search();
        await(() -> !found.isEmpty());
        finder.stop();
        return found.get(0);
    }

    @Test
    public void theFinderDiscoversTheReceiverTheSettingPointsAt() throws Exception {
        DeviceInfo device = findReceiver();
        // The receiver is reported as a PigeonDeviceInfo with the name given in the options, the
        // loopback address and the service bitmask 13b4cf, and it advertises split screen.
        assertTrue(device instanceof PigeonDeviceInfo);
        assertEquals("Meeting Room", device.getName());
        assertEquals("127.0.0.1", device.getIpAddress().getHostAddress());
        assertEquals("13b4cf", device.getParameter("ezcast.service.android"));
        assertTrue(device.supportsSplitScreen());
    }

    @Test
    public void anAuthorizedDisplaySendsAJpegTheReceiverHolds() throws Exception {
        DeviceInfo device = findReceiver();
        // A two-element array so the anonymous listener can write width into slot 0 and height
        // into slot 1.
        final int[] granted = new int[2];
        AuthorizationApi authorization = new AuthorizationApiBuilder(sdk, device)
                .setAuthorizationListener(new AuthorizationApi.AuthorizationListener() {
                    @Override
                    public void authorizationIsGranted(AuthorizationApi api, int width, int height) {
                        granted[0] = width;
                        granted[1] = height;
                    }

                    @Override
                    public void authorizationIsDenied(AuthorizationApi api, DeniedReason reason) {
                    }
                }).build();
        authorization.connect();
        authorization.requestToDisplay(2, 2);
        // Checked with no await, so the 2 x 2 grant must already have been delivered when
        // requestToDisplay returns.
        assertArrayEquals(new int[]{2, 2}, granted);

        DisplayApi display = new DisplayApiBuilder(sdk, device).build();
        display.connect();
        display.startDisplaying();
        // Nine bytes that begin with the JPEG start marker FF D8 and end with the end marker FF
        // D9; the receiver must hold exactly these bytes.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
        display.sendJpegEncodedScreenData(new ByteArrayInputStream(jpeg), 1000);
        // Delivery is asynchronous, so the test waits until the receiver has stored a frame before
        // comparing.
        await(() -> receiver.getLastJpeg() != null);
        assertArrayEquals(jpeg, receiver.getLastJpeg());
        display.disconnect();
        authorization.disconnect();
    }

    @Test
    public void aPlayedUrlReportsStartAndDuration() throws Exception {
        // Records callbacks in arrival order. Stop and time updates are not recorded, so the first
        // two entries must be start and then the duration.
        final List<String> heard = new ArrayList<>();
        MediaPlayerApi player = new MediaPlayerApiBuilder(sdk, findReceiver())
                .setMediaPlayerStateListener(new MediaPlayerApi.MediaPlayerStateListener() {
                    @Override
                    public void mediaPlayerDidStart(MediaPlayerApi api) {
                        heard.add("start");
                    }

                    @Override
                    public void mediaPlayerDidStop(MediaPlayerApi api, MediaPlayerApi.Cause cause) {
                    }

                    @Override
                    public void mediaPlayerDidFailed(MediaPlayerApi api, int errorCode, String message) {
                        heard.add("failed");
                    }

                    @Override
                    public void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration) {
                        heard.add("duration " + duration);
                    }

                    @Override
                    public void mediaPlayerTimeDidChange(MediaPlayerApi api, long time) {
                    }
                }).build();
        player.connect();
        // play must return true; the callbacks come later, which is why the test then waits for
        // two of them.
        assertTrue(player.play(RuntimeEnvironment.getApplication(), "http://media.example/clip.mp4", "Clip", 0L, "video/mp4"));
        await(() -> heard.size() >= 2);
        assertEquals("start", heard.get(0));
        // The receiver reports a duration of 90 for this clip; a failure would instead put
        // "failed" in one of the two slots.
        assertEquals("duration 90", heard.get(1));
        assertEquals(MediaPlayerApi.State.PLAYING, player.getState());
        player.disconnect();
    }

    @Test
    public void aJsonRpcRequestGetsTheReceiversReply() throws Exception {
        final List<String> replies = new ArrayList<>();
        MessageApi messages = new MessageApiBuilder(sdk, findReceiver())
                .setMessageListener((api, message) -> replies.add(message))
                .build();
        messages.connect();
        // Asks for the services of the host role, with request id 7, so the reply can be matched
        // by that id.
        messages.sendJSONRPC("{\"jsonrpc\":\"2.0\",\"method\":\"common.get_service\",\"params\":{\"role\":\"host\"},\"id\":7}");
        await(() -> !replies.isEmpty());
        String reply = replies.get(0);
        // The reply carries the JSONRPC:2: prefix and echoes id 7. Its result lists photo and
        // ezcast as "1" and has no split_screen key, although the device info reports split screen
        // support.
        assertTrue(reply, reply.startsWith("JSONRPC:2:{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{\"photo\":\"1\""));
        assertTrue(reply, reply.contains("\"ezcast\":\"1\"") && !reply.contains("split_screen"));
        messages.disconnect();
    }
}
