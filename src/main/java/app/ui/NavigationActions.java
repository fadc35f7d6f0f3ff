/*
 * Returns new argument-free directions for one fixed navigation action id on each call.
 */
package app.ui;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.teltetix.ezcastpro.R;

public class NavigationActions {

  public static NavDirections conferenceControlPrefsAction() {
    return (new ActionOnlyNavDirections(R.id.action_conferenceControlFragment_to_conferenceControlPrefsFragment));
  }
}
