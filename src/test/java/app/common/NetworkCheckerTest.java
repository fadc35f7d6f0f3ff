/*
 * Checks that NetworkChecker reports online when its ping goes to the address set for the test
 * run, waiting for the listener's callback under Robolectric.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckerTest {

    /**
     * The test run sets app.ping.address to 127.0.0.1 (pom.xml), so the connectivity ping stays on
     * this machine and is answered; 8.8.8.8 is never pinged.
     */
    @Test
    public void pingOfTheSetAddressIsAnsweredAndReportsOnline() throws Exception {
        // Fails early when the property is missing, so a wrong setup is not mistaken for an
        // offline result.
        assertEquals("127.0.0.1", System.getProperty("app.ping.address"));
        // Stays null until a callback fires; the atomic reference makes the listener's write
        // visible to the polling loop.
        AtomicReference<String> state = new AtomicReference<>();
        NetworkChecker.checkConnectivity(new NetworkChecker.ConnectivityListener() {
            @Override
            public void onOnline() {
                state.set("online");
            }

            @Override
            public void onOffline() {
                state.set("offline");
            }
        });
        // Polls for up to 10000 ms; if no callback arrives, state stays null and the final assert
        // fails.
        long end = System.currentTimeMillis() + 10000;
        while (state.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Runs tasks posted to Robolectric's main looper, so a callback posted there can fire
            // during the wait.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("online", state.get());
    }
}
