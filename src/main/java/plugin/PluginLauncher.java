package plugin;

import android.content.Context;

import app.analytics.Analytics;
import com.teltetix.iezvu.BuildVariant;

/**
 * Records that a service plugin was opened (and for how long it was used) for a kind of receiver:
 * a count and the total seconds in the app's preferences, and an analytics event.
 */
public final class PluginLauncher {
    private static final String LAUNCH_COUNT = "teltetix.iezvu.pluginLaunchCount";
    private static final String USED_TIME = "teltetix.iezvu.pluginUsedTime";

    private PluginLauncher() {
    }

    public static void launch(Context context, String uri, String pluginName) {
        BuildVariant.incrementCount(context, LAUNCH_COUNT, pluginName + "/" + uri);
        Analytics.sendEvent(pluginName, "launch", uri);
    }

    public static void launchWithId(Context context, String uri, String pluginName, Long launchId) {
        long seconds = launchId == null ? 0 : launchId;
        String item = pluginName + "/" + uri;
        BuildVariant.saveLong(context, BuildVariant.loadLong(context, USED_TIME, item) + seconds, USED_TIME, item);
        Analytics.sendEvent(pluginName, uri, String.valueOf(seconds));
    }
}
