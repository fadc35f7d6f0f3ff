package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltetix.androidkit.ezcast.DeviceFinder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.falcon.Falcon;
import com.teltetix.falcon.LanDiscovery;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.filter.Predicate;
import standin.ReceiverStandIn;

/** The receiver stand-in in this JVM, found through the app's SDK as the app finds it; and waits that run the main looper. */
public final class Receiver implements AutoCloseable {
    public final ReceiverStandIn standIn;
    public final File out;
    public final DeviceInfo device;

    public Receiver(String name) throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("name", name);
        options.put("duration", "2");
        out = Files.createTempDirectory("standin").toFile();
        options.put("out", out.toString());
        standIn = new ReceiverStandIn(options).start(0, 0, 0);
        System.setProperty(LanDiscovery.TARGET_PROPERTY, "127.0.0.1:" + standIn.getDiscoveryPort());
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
        await(() -> !found.isEmpty());
        finder.stop();
        device = found.get(0);
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The receiver's log lines that hold the given word. */
    public List<String> log(String word) throws IOException {
        List<String> lines = new ArrayList<>();
        File log = new File(out, "receiver.log");
        for (String m : log.exists() ? Files.readAllLines(log.toPath()) : List.<String>of()) {
            if (m.contains(word)) lines.add(m);
        }
        return lines;
    }

    /** The URLs the receiver was told to play. */
    public List<String> played() throws IOException {
        List<String> urls = new ArrayList<>();
        for (String m : log(" media ")) {
            if (m.contains("cmd=play")) urls.add(m.replaceAll(".*url=([^,}]*).*", "$1"));
        }
        return urls;
    }

    @Override
    public void close() {
        standIn.stop();
    }
}
