/*
 * Builds navigation actions out of MainFragment for a NavController to follow; each carries only
 * its action id and no arguments.
 */
package directions;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.teltetix.ezcastpro.R;

/** The actions of MainFragment in res/navigation/kmain_nav.xml. */
public final class MainFragmentDirections {

    private MainFragmentDirections() {
    }

    /**
     * Leads to the conference control screen.
     */
    public static NavDirections actionMainFragmentToConferenceControlFragment() {
        return new ActionOnlyNavDirections(R.id.action_mainFragment_to_conferenceControlFragment);
    }

    /**
     * Opens the host name dialog.
     */
    public static NavDirections actionMainFragmentToHostNameDialogFragment() {
        return new ActionOnlyNavDirections(R.id.action_mainFragment_to_hostNameDialogFragment);
    }
}
