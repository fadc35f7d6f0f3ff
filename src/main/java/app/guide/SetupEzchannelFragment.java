/*
 * Shows the account step of the setup guide as a one-page pager that holds a SetupSignInFragment
 * sharing this fragment's controller. If a user is already stored when the fragment is created, it
 * opens the account login screen at once and finishes the setup when that screen returns.
 */
package app.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.common.AccountStore;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.activity.AccountLoginActivity;

/**
 * setListener must be called before onCreate, because the controller is used there and is also
 * passed to the pager's page.
 */
public class SetupEzchannelFragment extends Fragment {
    private SetupWizardController listener;
    private ViewPager pager;

    private void initPager(View view) {
        pager = (ViewPager) view.findViewById(R.id.guide_view_pager);
        pager.setAdapter(new SetupPagerAdapter(getChildFragmentManager()));
    }

    private void openAccountLogin() {
        Intent intent = new Intent(getActivity(), AccountLoginActivity.class);
        // needskip is true while the setup is not yet finished.
        intent.putExtra("needskip", !listener.isSetupFinished());
        startActivityForResult(intent, 20001);
    }

    public void setListener(SetupWizardController listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 20001) {
            // Any result code finishes the setup, including a cancelled login.
            listener.finishSetup();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AccountStore.getUserInfo(getActivity()) != null) {
            openAccountLogin();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        initPager(rootView);
        return rootView;
    }

    private int getLayoutId() {
        return R.layout.layout_setup_ezchannel;
    }

    private class SetupPagerAdapter extends FragmentPagerAdapter {
        public SetupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            // The single page gets this fragment's controller at creation time.
            return new SetupSignInFragment(listener);
        }
    }
}
