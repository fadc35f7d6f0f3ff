/*
 * Base for the setup screens: forwards progress requests to the hosting activity when it
 * implements ProgressHost, and starts every screen with an empty options menu.
 */
package app.ui.wifisetup;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.setup.ProgressHost;

public class BaseFragment extends Fragment {
  protected ProgressHost host;

  protected void hideProgress(){
    if(host!=null){
      host.hideProgress();
    }
  }

  protected void showProgress(){
    if(host!=null){
      host.showProgress();
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if(context instanceof ProgressHost){
      this.host= (ProgressHost)context;
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so onPrepareOptionsMenu runs for this fragment; it clears the items so subclasses add
    // only their own.
    setHasOptionsMenu(true);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    menu.clear();
  }
}
