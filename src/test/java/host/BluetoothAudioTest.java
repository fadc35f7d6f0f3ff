package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.util.HashMap;
import java.util.Map;

import app.auth.AppStorage;
import testsupport.HttpClientTestRunner;

/**
 * A receiver that announces Bluetooth audio (A2DP) and its Bluetooth device: the screencast settings
 * that "Mirror" on the toolbar opens offer the phone's audio over Bluetooth, and switching it on and
 * off is the choice the app keeps for mirroring.
 */
@RunWith(HttpClientTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class BluetoothAudioTest {

    @Test
    public void theScreencastSettingsOfferBluetoothAudio() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("ezcast.service.android", "93b4cf"); // air control (the host-control link) and screencast
        options.put("bluetooth", "00:11:22:33:44:55");
        try (AppHost host = new AppHost(options)) {
            host.launch();
            assertTrue(host.connectFromDeviceList());
            Activity main = host.current;
            Context context = RuntimeEnvironment.getApplication();
            ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_mirror, 0);
            String done = context.getString(R.string.battery_guide_done);
            assertTrue(host.runUntil(h -> h.findText(done) != null, 10_000));
            host.click(done);
            shadowOf(main).receiveResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + context.getPackageName())), Activity.RESULT_OK, null);
            ShadowSettings.setCanDrawOverlays(true);

            String audio = context.getString(R.string.screencast_audio);
            assertTrue("Bluetooth audio offered", host.runUntil(h -> h.findText(audio) != null, 10_000));
            Switch audioSwitch = (Switch) host.findText(audio);
            assertTrue(audioSwitch.isEnabled());
            audioSwitch.performClick(); // a switch toggles itself
            assertTrue("the choice is kept for mirroring", audioSwitch.isChecked() && AppStorage.isAudioEnabled(context));
            audioSwitch.performClick();
            assertFalse(audioSwitch.isChecked() || AppStorage.isAudioEnabled(context));
        }
    }
}
