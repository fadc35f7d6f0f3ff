package com.teltetix.iezvu.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.DeviceFinder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MessageApi;
import com.teltetix.androidkit.ezcast.MessageApiBuilder;
import com.teltetix.falcon.Falcon;
import com.teltetix.falcon.LanDiscovery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.filter.Predicate;
import standin.ReceiverStandIn;

/**
 * A shared receiver (the stand-in): this phone is its host through HostControlGateway, a second
 * client on the receiver is the guest that asks to stream.
 */
@RunWith(RobolectricTestRunner.class)
public class HostControlGatewayTest {
    private ReceiverStandIn receiver;
    private EzCastSdk sdk;
    private HostControlGateway gateway;
    private MessageApi guest;
    /**
     * Each message the guest receives, in arrival order.
     */
    private final List<String> guestHeard = new ArrayList<>();
    /**
     * Host names of requests that reached the host's listener; stays empty when the gateway
     * answers on its own.
     */
    private final List<String> hostAsked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("name", "Board Room");
        options.put("out", Files.createTempDirectory("standin").toString());
        receiver = new ReceiverStandIn(options).start(0, 0, 0);
        System.setProperty(LanDiscovery.TARGET_PROPERTY, "127.0.0.1:" + receiver.getDiscoveryPort());
        sdk = new EzCastSdk(RuntimeEnvironment.getApplication(), "key", "secret");
        sdk.init(null, (Predicate<Falcon.ProjectorInfo>) p -> true);
    }

    @After
    public void tearDown() {
        // The null checks cover a test that failed before the guest or the gateway was created.
        if (guest != null) {
            guest.disconnect();
        }
        if (gateway != null) {
            gateway.destroy();
        }
        receiver.stop();
    }

    /**
     * Polls up to 500 times, each round idling the main looper so posted callbacks run and then
     * sleeping 20 ms, so about 10 s plus idle time; the final assert fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private DeviceInfo findReceiver() throws InterruptedException {
        final List<DeviceInfo> found = new ArrayList<>();
        sdk.getDeviceFinder().addListener(new DeviceFinder.Listener() {
            @Override
            public void onDeviceAdded(DeviceFinder f, DeviceInfo device) {
                found.add(device);
            }

            @Override
            public void onDeviceRemoved(DeviceFinder f, DeviceInfo device) {
            }
        });
        sdk.getDeviceFinder().search();
        await(() -> !found.isEmpty());
        sdk.getDeviceFinder().stop();
        return found.get(0);
    }

    /** Connects this phone as host (answering with the given choice) and a guest that asks to stream. */
    private void hostAndGuestAsk(final String answer) throws Exception {
        DeviceInfo device = findReceiver();
        gateway = HostControlGateway.obtainInstance(device, RuntimeEnvironment.getApplication());
        gateway.addListener(new HostControlGateway.HostControlListener() {
            @Override
            public void onServiceUpdated() {
            }

            @Override
            public void onDisconnect2(int reason, String message) {
            }

            @Override
            public void onAskRequestStream(String hostname, String ip, byte[] image, HostControlGateway.StreamRequestResponder responder) {
                hostAsked.add(hostname);
                responder.sendAnswerRequestStream(answer);
            }

            @Override
            public void onRequestStreamAnswer(String response) {
            }
        });
        gateway.updateDeviceDescription();
        // The service map appears once the description has loaded, after which this phone must
        // report the host role.
        await(() -> gateway.getServiceMap() != null);
        assertEquals("host", gateway.getRole());

        guest = new MessageApiBuilder(sdk, device).setMessageListener((api, message) -> guestHeard.add(message)).build();
        guest.connect();
        // Sent only after connect, with id 1, so the first reply the guest hears answers this
        // request.
        guest.sendJSONRPC("{\"jsonrpc\":\"2.0\",\"method\":\"common.request_stream\",\"id\":1}");
    }

    @Test
    public void aGuestsStreamRequestReachesTheHostAndItsAnswerReachesTheGuest() throws Exception {
        hostAndGuestAsk("allow");
        // Two messages: the immediate wait reply to request id 1, then the host's allow relayed as
        // a common.answer_request_stream call.
        await(() -> guestHeard.size() >= 2);
        assertEquals(1, hostAsked.size());
        assertTrue(guestHeard.get(0), guestHeard.get(0).contains("\"result\":{\"result\":\"wait\"}"));
        assertTrue(guestHeard.get(1), guestHeard.get(1).contains("common.answer_request_stream") && guestHeard.get(1).contains("\"result\":\"allow\""));
    }

    @Test
    public void withDoNotDisturbTheGuestIsDeniedWithoutAskingTheHost() throws Exception {
        // Turns on do-not-disturb in the app's preferences before connecting; commit writes
        // synchronously, so the gateway already sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("ezcast pro preference", Context.MODE_PRIVATE).edit()
                .putBoolean("share preference key, do not disturb", true).commit();
        hostAndGuestAsk("allow");
        await(() -> !guestHeard.isEmpty());
        // The first reply is already deny and the listener is never called, so its allow answer
        // goes unused.
        assertTrue(guestHeard.get(0), guestHeard.get(0).contains("\"result\":{\"result\":\"deny\"}"));
        assertTrue(hostAsked.isEmpty());
    }
}
