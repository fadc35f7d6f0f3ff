package nav;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.teltetix.ezcastpro.R;

/** The actions of DeviceSearchFragment in res/navigation/kmain_nav.xml. */
public final class DeviceSearchFragmentDirections {

    private DeviceSearchFragmentDirections() {
    }

    /** To the main page once a receiver (or the demo) is chosen. */
    public static NavDirections actionToNext() {
        return new ActionOnlyNavDirections(R.id.action_to_next);
    }

    /** To the app's settings. */
    public static NavDirections actionToPreference() {
        return new ActionOnlyNavDirections(R.id.action_to_preference);
    }

    /** From the bottom bar ("connect to a receiver's Wi-Fi") to the system Wi-Fi settings. */
    public static NavDirections actionFromBottomLayout() {
        return new ActionOnlyNavDirections(R.id.action_from_bottom_layout);
    }
}
