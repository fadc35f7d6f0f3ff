/*
 * Base class for plugins: each subclass supplies a name and a fragment tag, and the base class
 * forwards launches to PluginLauncher under that name and finds the plugin's fragment by that tag.
 * Subclasses must implement connect. By default a plugin declares no required permissions, no auth
 * requirement and no remote or local support.
 */
package app.host;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;

import plugin.PluginLauncher;

public abstract class EzCastPlugin {
    protected abstract String getFragmentTag();
    protected abstract String getPluginName();

    public void launch(Context context, String uri) {
        PluginLauncher.launch(context, uri, getPluginName());
    }

    public void launchWithId(Context context, Long launchId, String uri) {
        PluginLauncher.launchWithId(context, uri, getPluginName(), launchId);
    }

    public Fragment findFragment(FragmentManager fragmentManager) {
        // Returns null when no fragment with this tag is attached.
        return fragmentManager.findFragmentByTag(getFragmentTag());
    }

    public abstract void connect(Activity activity, int container, DeviceInfo deviceInfo, Bundle source, String airkeyUrl);

    public String[] getRequiredPermissions() {
        // Null rather than an empty array, so callers must handle null for plugins that do not
        // override this.
        return null;
    }

    public boolean requiresAuth() {
        return false;
    }

    public boolean supportsRemote() {
        return false;
    }

    /** Whether the plugin also works on the phone alone, with no receiver connected. */
    public boolean supportsLocal() {
        return false;
    }
}
