/*
 * Sign-in page of the setup guide. Skipping resets the guide, and confirming opens the account
 * login screen, after which the setup is finished whatever that screen returned.
 */
package app.guide;

import android.content.Intent;
import android.view.View;

import app.analytics.Analytics;

import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.activity.AccountLoginActivity;

public class SetupSignInFragment extends BaseGuideFragment {
    public SetupSignInFragment() {
        // Leaves the base class without a navigator; pages built by the pager use the constructor
        // that takes the controller.
        super(null);
    }

    public SetupSignInFragment(SetupWizardController navigator) {
        super(navigator);
    }

    private void openAccountLogin() {
        Intent intent = new Intent(getActivity(), AccountLoginActivity.class);
        // needskip is true while the setup is not yet finished.
        intent.putExtra("needskip", !navigator.isSetupFinished());
        startActivityForResult(intent, 20001);
    }

    @Override
    protected void bindViews(View view) {
        view.findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.sendEvent("guide", "done", "skip");
                navigator.resetFlow();
            }
        });
        view.findViewById(R.id.iv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.sendEvent("guide", "done", "sign in");
                openAccountLogin();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 20001) {
            // Runs for any result code, so a cancelled login also finishes the setup.
            navigator.finishSetup();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_setup_ezchannel_02;
    }
}
