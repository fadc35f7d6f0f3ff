package host;

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import testsupport.HttpClientTestRunner;

/**
 * Starts the app as its host does (not a test; the default test run skips it):
 *
 *     mvn -q test -Dtest=host.StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * The receiver and cloud stand-ins run, the launcher activity starts and the main looper runs until
 * the main screen shows the stand-in receiver in its device list (at most a minute); then the window
 * is saved to target/start/main-screen.png and its visible texts are printed.
 */
@RunWith(HttpClientTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (AppHost host = new AppHost()) {
            System.out.println("launcher: " + host.launch().getClass().getName());
            // the cloud's announcement, if it shows one, is skipped as a user does
            String skip = RuntimeEnvironment.getApplication().getString(R.string.open);
            if (host.runUntil(h -> h.findText(skip) != null, 10_000)) {
                System.out.println("announcement shown; skipped");
                host.findText(skip).performClick();
            }
            boolean shown = host.runUntil(h -> (h.onScreen("IEzVuActivity") || h.onScreen("IEzVuActivity3"))
                    && h.visibleTexts().contains(AppHost.RECEIVER_NAME), 60_000);
            System.out.println((shown ? "main screen: " : "after a minute, still at: ") + host.current.getClass().getName());
            System.out.println("screenshot: " + host.screenshot(new File("target/start/main-screen.png")).getAbsolutePath());
            System.out.println("visible texts:");
            for (String text : host.visibleTexts()) {
                System.out.println("  " + text);
            }
        }
    }
}
