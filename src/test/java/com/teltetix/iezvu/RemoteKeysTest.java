/*
 * Runs the whole app through AppHost against a receiver whose Android service mask adds air
 * control and settings. It opens the settings pad from the side drawer, taps six keys by their
 * labels and types into the keyboard field. Each key and each typed character must then show up
 * among the receiver's messages, and an overwritten character must be sent as its own code.
 */
package com.teltetix.iezvu;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import app.service2.ServiceBitmask.ServiceType;
import host.AppHost;
import testsupport.HttpClientTestRunner;

/**
 * Job 29: on a receiver with air control, the side bar's Settings opens the receiver settings pad;
 * its keys and the text typed after "Keyboard" reach the receiver over its remote channel.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class RemoteKeysTest {

    @Test
    public void theSettingsPadSendsItsKeysAndTypedText() throws Exception {
        // The option is the service bitmask as a hex string; OR-ing in the air control and setting
        // bits makes sure both are offered.
        Map<String, String> options = new HashMap<>();
        options.put("ezcast.service.android", Integer.toHexString(0x13b4cf
                | ServiceType.SERVICE_AIR_CONTROL.getBitmask() | ServiceType.SERVICE_SETTING.getBitmask()));
        try (AppHost host = new AppHost(options)) {
            host.launch();
            assertTrue(host.connectFromDeviceList());
            Context context = RuntimeEnvironment.getApplication();
            String settings = context.getString(ServiceType.SERVICE_SETTING.getTextRes());
            ((DrawerLayout) host.current.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            assertTrue(host.runUntil(h -> h.findText(settings) != null, 30_000));
            host.click(settings);
            // The up label showing is taken as the pad being open.
            assertTrue(host.runUntil(h -> h.findText(context.getString(R.string.remote_up)) != null, 10_000));

            // Each pair holds the key name sent to the receiver and the label of its button.
            String[][] keys = {{"up", context.getString(R.string.remote_up)}, {"down", context.getString(R.string.remote_down)},
                    {"left", context.getString(R.string.remote_left)}, {"right", context.getString(R.string.remote_right)},
                    {"ok", context.getString(R.string.remote_enter)}, {"back", context.getString(R.string.remote_back)}};
            for (String[] key : keys) {
                // click returns false when no view shows the label, and the label becomes the
                // failure message.
                assertTrue(key[1], host.click(key[1]));
            }
            // Tapping Keyboard focuses a text field, which findFocus then returns.
            host.click(context.getString(R.string.settings_keyboard));
            EditText field = (EditText) host.current.getWindow().getDecorView().findFocus(); // the field the keyboard types into
            field.append("h");
            field.append("i");
            // Replaces the last character, "i", with "j" instead of appending.
            field.getText().replace(field.length() - 1, field.length(), "j"); // overwrites the selected "i"
            for (String[] key : keys) {
                String sent = "\"method\":\"ezcast.remote_key\",\"params\":{\"key\":\"" + key[0] + "\"}";
                assertTrue(key[0] + " reaches the receiver", host.runUntil(h -> sent(h, sent), 10_000));
            }
            // 104, 105 and 106 are the character codes of h, i and j.
            assertTrue("typed text reaches the receiver", host.runUntil(h -> sent(h, "{\"code\":104}") && sent(h, "{\"code\":105}"), 10_000));
            assertTrue("an overwritten character is sent, not a delete", host.runUntil(h -> sent(h, "{\"code\":106}"), 10_000));
        }
    }

    /**
     * True once any logged receiver message contains the given text.
     */
    private static boolean sent(AppHost host, String part) {
        return host.receiver.getMessages().stream().anyMatch(m -> m.contains(part));
    }
}
