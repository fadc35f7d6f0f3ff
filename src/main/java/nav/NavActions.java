package nav;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.teltetix.ezcastpro.R;

/** Global actions of res/navigation/kmain_nav.xml. */
public final class NavActions {

    private NavActions() {
    }

    /** Back to the main page from wherever the navigation stands. */
    public static NavDirections toMain() {
        return new ActionOnlyNavDirections(R.id.action_global_to_main);
    }
}
