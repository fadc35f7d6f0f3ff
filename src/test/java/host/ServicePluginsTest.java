package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.activity.DeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.common.EzCastUrls;
import app.control.MediaPlayerManager;
import app.service2.ServiceBitmask.ServiceType;
import testsupport.HttpClientTestRunner;

/**
 * A receiver with air control lists its own services: the web-page plugins it offers are on the
 * main screen's grid (TV, EZKeep) or in the side bar (Help), and each opens its page on the cast screen.
 * Its screencast bit puts "Mirror" on the toolbar: after the battery guide, the screencast settings
 * start the capture service, the receiver grants mirroring and the app asks Android for the screen.
 * From the screencast settings the user switches to EZMirror (Miracast) and turns it on, which switches
 * the receiver to Miracast over its remote channel; back then asks
 * whether to leave the receiver, and "OK" disconnects and closes the main screen.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ServicePluginsTest {

    @Test
    public void offeredServicesStartFromTheMainScreen() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("ezcast.service.android", "4093b4ef"); // air control, TV, help, screencast and EZMirror among its bits
        options.put("extra_services", "ezkeep");
        try (AppHost host = new AppHost(options)) {
            host.launch();
            assertTrue(host.connectFromDeviceList());
            DeviceActivity main = (DeviceActivity) host.current;
            Context context = RuntimeEnvironment.getApplication();

            assertTrue(open(host, main, context.getString(ServiceType.SERVICE_TV.getTextRes()), ServiceType.SERVICE_TV)
                    .contains("af=" + ServiceType.SERVICE_TV.getServiceName()));
            assertEquals(EzCastUrls.getKeepUrl(context),
                    open(host, main, context.getString(ServiceType.SERVICE_EZKEEP.getTextRes()), ServiceType.SERVICE_EZKEEP));

            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            assertEquals(EzCastUrls.getHelpUrl(context, MediaPlayerManager.getInstance().getDeviceInfo()),
                    open(host, main, context.getString(ServiceType.SERVICE_HELP.getTextRes()), ServiceType.SERVICE_HELP));

            // mirroring from the toolbar: the battery guide's "Done" opens Android's battery page, the user
            // comes back from it, and the screencast settings (overlay allowed) start the capture service
            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
            assertTrue(host.mirrorFromToolbar());
            assertTrue("the receiver grants mirroring and the service asks for the screen",
                    host.runUntil(h -> h.onScreen("ProjectionActivity"), 15_000));
            shadowOf(host.current).getNextStartedActivity(); // Android's own prompt, not the app's
            host.current.finish();
            host.current = main;

            // from the screencast settings to EZMirror: Miracast on through its two guide pages, then back
            // asks whether to leave the receiver, and "OK" closes the link and the main screen
            for (int text : new int[] {R.string.screencast_ezmirror, R.string.button_confirm}) {
                assertTrue(host.runUntil(h -> h.findText(context.getString(text)) != null, 10_000));
                host.click(context.getString(text));
            }
            assertTrue(host.runUntil(h -> h.findView(R.id.on_off_button) != null, 10_000));
            host.findView(R.id.on_off_button).performClick();
            assertTrue(host.runUntil(h -> h.findView(R.id.guide_place).isShown(), 10_000));
            host.findView(R.id.guide_place).performClick();
            host.findView(R.id.guide_place).performClick();
            assertTrue("the receiver is switched to Miracast", host.runUntil(h -> h.receiver.getMessages().stream().anyMatch(m ->
                    m.contains("\"method\":\"ezcast.switch_function\",\"params\":{\"status\":\"MIRACAST\"}")), 10_000));
            File log = new File(options.get("out"), "receiver.log");
            long closed = linksClosed(log);
            main.onBackPressed();
            assertTrue(host.runUntil(h -> h.findText(context.getString(R.string.exit_device_question)) != null, 10_000));
            host.findView(R.id.ok).performClick();
            assertTrue(main.isFinishing());
            assertTrue("the receiver's link is closed", host.runUntil(h -> linksClosed(log) > closed, 10_000));
        }
    }

    private static long linksClosed(File log) {
        try {
            return Files.readAllLines(log.toPath()).stream().filter(line -> line.contains(" link closed ")).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Taps the service's item and returns the page its cast screen loads; then back to the main screen. */
    private static String open(AppHost host, Activity main, String text, ServiceType type) throws Exception {
        assertTrue(text + " offered", host.runUntil(h -> h.findText(text) != null, 30_000));
        host.click(text);
        assertTrue(text + " opens", host.runUntil(h -> h.onScreen("EzCastActivity"), 20_000));
        assertEquals(type.getBitmask(), host.current.getIntent().getIntExtra("ezcast.servicebit.ezcastactivity.bundle", 0));
        assertTrue(text + " loads its page", host.runUntil(h -> webView(h.current.getWindow().getDecorView()) != null
                && shadowOf(webView(h.current.getWindow().getDecorView())).getLastLoadedUrl() != null, 20_000));
        String url = shadowOf(webView(host.current.getWindow().getDecorView())).getLastLoadedUrl();
        host.current.finish();
        host.current = main;
        return url;
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
