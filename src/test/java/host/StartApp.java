package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import testsupport.HttpClientTestRunner;

/**
 * Starts the app as its host does (not a test; the default test run skips it):
 *
 *     mvn -q test -Dtest=host.StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * The receiver and cloud stand-ins run, the launcher activity starts and the main looper runs; the
 * first start is gone through as a user does (AppHost.connectFromDeviceList: announcement and guide
 * skipped, the stand-in picked from the device list) until the main screen shows it connected with its
 * services; then the window is saved to target/start/main-screen.png and its visible texts are printed.
 */
@RunWith(HttpClientTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        try (AppHost host = new AppHost()) {
            System.out.println("launcher: " + host.launch().getClass().getName());
            boolean shown = host.connectFromDeviceList()
                    && host.runUntil(h -> h.onScreen("IEzVuActivity") && h.visibleTexts().contains(AppHost.RECEIVER_NAME), 30_000);
            System.out.println((shown ? "main screen, connected: " : "not connected; at: ") + host.current.getClass().getName());
            System.out.println("screenshot: " + host.screenshot(new File("target/start/main-screen.png")).getAbsolutePath());
            System.out.println("visible texts:");
            for (String text : host.visibleTexts()) {
                System.out.println("  " + text);
            }
        }
    }
}
