/*
 * Checks CastSettingsLauncher.openCastSettings by registering settings activities in Robolectric's
 * package manager and then reading the next intent the activity started. The three cases cover the
 * plain cast-settings action, a Nexus model that is expected to open WifiDisplaySettingsActivity
 * explicitly, and a device where no cast screen resolves.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Miracast (job 17): the phone's cast settings open from the Miracast page. */
@RunWith(RobolectricTestRunner.class)
public class CastSettingsLauncherTest {

    /**
     * Registers the activity both as the resolution of the given intent and as an installed
     * component, so either kind of package-manager lookup finds it.
     */
    private static void resolves(Activity activity, Intent intent, String pkg, String cls) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = cls;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, cls));
    }

    @Test
    public void opensTheSystemCastSettings() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        resolves(activity, new Intent("android.settings.CAST_SETTINGS"), "com.android.settings", "com.android.settings.CastSettings");

        CastSettingsLauncher.openCastSettings(activity);

        assertEquals("android.settings.CAST_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void onANexusTheWifiDisplayScreenReplacesTheCastScreen() {
        // The model is set before the activity is built, so the launcher sees a Nexus device when
        // it picks a screen.
        ShadowBuild.setModel("Nexus 6P");
        Activity activity = Robolectric.setupActivity(Activity.class);
        resolves(activity, new Intent("android.settings.CAST_SETTINGS"), "com.android.settings", "com.android.settings.CastSettings");
        // An explicit-component intent with no action, which is exactly what the assertions below
        // expect to be started.
        Intent wifiDisplay = new Intent().setClassName("com.android.settings", "com.android.settings.Settings$WifiDisplaySettingsActivity");
        resolves(activity, wifiDisplay, "com.android.settings", "com.android.settings.Settings$WifiDisplaySettingsActivity");

        CastSettingsLauncher.openCastSettings(activity);

        Intent started = shadowOf(activity).getNextStartedActivity();
        // A null action shows that the explicit Wi-Fi display intent was started, not
        // CAST_SETTINGS, even though both resolve.
        assertNull(started.getAction());
        assertEquals("com.android.settings.Settings$WifiDisplaySettingsActivity", started.getComponent().getClassName());
    }

    @Test
    public void nothingOpensWhenNoCastScreenExists() {
        // No resolve info is registered in this case, so neither screen exists; the launcher is
        // expected to start nothing rather than throw.
        ShadowBuild.setManufacturer("acme");
        Activity activity = Robolectric.setupActivity(Activity.class);

        CastSettingsLauncher.openCastSettings(activity);

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
