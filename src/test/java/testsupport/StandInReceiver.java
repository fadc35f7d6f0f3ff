package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.DeviceFinder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.falcon.Falcon;
import com.teltetix.falcon.LanDiscovery;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.control.MediaPlayerManager;
import app.filter.Predicate;
import app.service2.ServiceBitmask;
import com.teltetix.iezvu.activity.EzCastActivity;
import standin.ReceiverStandIn;

/**
 * The receiver stand-in on loopback, found through the app's SDK and made the app's connected
 * receiver as the device list does; opens a service of the main screen's grid in EzCastActivity.
 */
public final class StandInReceiver implements AutoCloseable {
    public final ReceiverStandIn receiver;
    public final File out;
    public final DeviceInfo device;

    /** "Meeting Room", made the app's connected receiver. */
    public StandInReceiver() throws Exception {
        this("Meeting Room");
        MediaPlayerManager.getInstance().setDeviceInfo(device);
        MediaPlayerManager.getInstance().applyDevice(device);
    }

    /** A receiver of this name, found through the app's SDK (its media last 2 s). */
    public StandInReceiver(String name) throws Exception {
        out = Files.createTempDirectory("standin").toFile();
        Map<String, String> options = new HashMap<>();
        options.put("name", name);
        options.put("duration", "2");
        options.put("out", out.toString());
        receiver = new ReceiverStandIn(options).start(0, 0, 0);
        System.setProperty(LanDiscovery.TARGET_PROPERTY, "127.0.0.1:" + receiver.getDiscoveryPort());
        EzCastSdk sdk = new EzCastSdk(RuntimeEnvironment.getApplication(), "key", "secret");
        sdk.init(null, (Predicate<Falcon.ProjectorInfo>) p -> true);
        final List<DeviceInfo> found = new ArrayList<>();
        DeviceFinder finder = sdk.getDeviceFinder();
        finder.addListener(new DeviceFinder.Listener() {
            @Override
            public void onDeviceAdded(DeviceFinder f, DeviceInfo d) {
                found.add(d);
            }

            @Override
            public void onDeviceRemoved(DeviceFinder f, DeviceInfo d) {
            }
        });
        finder.search();
        await(() -> !found.isEmpty(), 10000);
        finder.stop();
        device = found.get(0);
    }

    /**
     * Opens the service as the main screen's grid does: EzCastActivity with the service's bit, the
     * permissions it asks for granted by the user.
     */
    public Activity open(ServiceBitmask.ServiceType service, String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EzCastActivity.class)
                .putExtra("ezcast.servicebit.ezcastactivity.bundle", service.getBitmask());
        Activity activity = Robolectric.buildActivity(EzCastActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper, its clock going with real time, until the condition holds (at most the time given). */
    public static void await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // the app's clock runs too
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Draws the activity's window as the screen does for each frame (Robolectric draws none itself). */
    public static void drawScreen(Activity activity) {
        android.view.View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(frame));
    }

    /** Keeps the screen drawing and the main looper running until the condition holds. */
    public static void awaitDrawn(Activity activity, BooleanSupplier done, long millis) throws InterruptedException {
        await(() -> {
            drawScreen(activity);
            return done.getAsBoolean();
        }, millis);
    }

    /** The receiver's log lines that hold the given word. */
    public List<String> log(String word) throws java.io.IOException {
        List<String> lines = new ArrayList<>();
        File log = file("receiver.log");
        for (String m : log.exists() ? Files.readAllLines(log.toPath()) : List.<String>of()) {
            if (m.contains(word)) lines.add(m);
        }
        return lines;
    }

    /** The URLs the receiver was told to play. */
    public List<String> played() throws java.io.IOException {
        List<String> urls = new ArrayList<>();
        for (String m : log(" media ")) {
            if (m.contains("cmd=play")) urls.add(m.replaceAll(".*url=([^,}]*).*", "$1"));
        }
        return urls;
    }

    public File file(String name) {
        return new File(out, name);
    }

    @Override
    public void close() {
        receiver.stop();
    }
}
