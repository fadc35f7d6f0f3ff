package nav;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.ActivityNavigator;
import androidx.navigation.NavDirections;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavGraphNavigator;
import androidx.navigation.NavInflater;
import androidx.navigation.NavigatorProvider;
import androidx.navigation.fragment.DialogFragmentNavigator;
import androidx.navigation.fragment.FragmentNavigator;

import com.teltetix.ezcastpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import directions.MainFragmentDirections;

/** Every action the main screen's pages take leads to a destination of the navigation graph. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenNavigationTest {

    @Test
    public void actionsLeadToTheirPages() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Context context = activity;
        FragmentManager fm = activity.getSupportFragmentManager();
        NavigatorProvider provider = new NavigatorProvider();
        provider.addNavigator(new NavGraphNavigator(provider));
        provider.addNavigator(new ActivityNavigator(context));
        provider.addNavigator(new FragmentNavigator(context, fm, android.R.id.content));
        provider.addNavigator(new DialogFragmentNavigator(context, fm));
        NavGraph graph = new NavInflater(context, provider).inflate(R.xml.kmain_nav);

        assertEquals(R.id.deviceSearchFragment, graph.getStartDestination());
        NavDestination search = graph.findNode(R.id.deviceSearchFragment);
        NavDestination main = graph.findNode(R.id.mainFragment);
        assertEquals(R.id.mainFragment, target(search, DeviceSearchFragmentDirections.actionToNext()));
        assertEquals(R.id.preferenceActivity, target(search, DeviceSearchFragmentDirections.actionToPreference()));
        assertEquals(R.id.wifiSettings, target(search, DeviceSearchFragmentDirections.actionFromBottomLayout()));
        assertEquals(R.id.conferenceControlFragment,
                target(main, MainFragmentDirections.actionMainFragmentToConferenceControlFragment()));
        assertEquals(R.id.hostNameDialogFragment,
                target(main, MainFragmentDirections.actionMainFragmentToHostNameDialogFragment()));
        assertEquals(R.id.mainFragment, target(graph.findNode(R.id.conferenceControlFragment), NavActions.toMain()));
    }

    private static int target(NavDestination from, NavDirections directions) {
        return from.getAction(directions.getActionId()).getDestinationId();
    }
}
