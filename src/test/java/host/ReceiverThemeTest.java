package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import testsupport.HttpClientTestRunner;

/**
 * A receiver with a theme announces it when the app describes itself; the main screen fetches the
 * theme and its images, keeps the images, and shows the services under the theme's names.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ReceiverThemeTest {

    @Test
    public void theReceiversThemeNamesTheServicesOnTheMainScreen() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("theme", "Ocean");
        options.put("ezcast.service.android", "93b4cf"); // with air control: the host-control link
        try (AppHost host = new AppHost(options)) {
            host.launch();
            assertTrue(host.connectFromDeviceList());
            assertTrue("the theme's name for the web service", host.runUntil(h -> h.findText("Ocean web") != null, 30_000));
            assertTrue("its images are kept", new File(RuntimeEnvironment.getApplication().getCacheDir(), "apptheme/img/main_portrait.png").isFile());
        }
    }
}
