package com.teltetix.iezvu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.DeviceFinder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.ezcastpro.R;
import com.teltetix.falcon.Falcon;
import com.teltetix.falcon.LanDiscovery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
 * The EZChannel portal's remote (RemoteEZChannelFragment over app.control.RemoteControl): its buttons reach
 * the receiver (the receiver stand-in) as JSON-RPC commands.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteEZChannelFragmentTest {
    private ReceiverStandIn receiver;
    private EzCastSdk sdk;

    @Before
    public void setUp() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("name", "Lobby");
        options.put("out", Files.createTempDirectory("standin").toString());
        receiver = new ReceiverStandIn(options).start(0, 0, 0);
        System.setProperty(LanDiscovery.TARGET_PROPERTY, "127.0.0.1:" + receiver.getDiscoveryPort());
        sdk = new EzCastSdk(RuntimeEnvironment.getApplication(), "key", "secret");
        sdk.init(null, (Predicate<Falcon.ProjectorInfo>) p -> true);
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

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

    private boolean heard(String method) {
        for (String m : receiver.getMessages()) {
            if (m.contains("\"" + method + "\"")) return true;
        }
        return false;
    }

    @Test
    public void remoteButtonsReachTheReceiver() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RemoteEZChannelFragment fragment = new RemoteEZChannelFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.teltetix.iezvu.ezchannel.device_bundle_key", findReceiver());
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        fragment.getView().findViewById(R.id.ezchannel_next).performClick();
        fragment.getView().findViewById(R.id.ezchannel_volume_up).performClick();
        await(() -> heard("common.next_item") && heard("common.volume_up"));
    }
}
