/*
 * Guide screen whose confirm button asks the navigator to retry the connection and whose back icon
 * steps back. As a SetupFragmentCallbacks receiver, it shows the same router-check dialog for both
 * a failed connection and a reconnect notice. onRetry does nothing.
 */
package app.guide;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

public class MagicEtherFragment extends Fragment implements BackPressHandler, SetupWizardController.SetupFragmentCallbacks {
    private SetupWizardController navigator;

    public void setNavigator(SetupWizardController navigator) {
        this.navigator = navigator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        navigator.goBack();
        return true;
    }

    private int getLayoutId() {
        return R.layout.layout_magic_ether;
    }

    private void bindViews(View view) {
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses onBackPressed, so the back icon and the system back key both call goBack.
                onBackPressed();
            }
        });

        view.findViewById(R.id.iv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.retryConnection();
            }
        });
    }

    /**
     * Builds and shows a new dialog on every call without keeping a reference to it, so each
     * failure or reconnect notice opens its own dialog. It has a message only and no buttons.
     */
    private void showRouterError() {
        new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                .setMessage(R.string.text_guide_magic_check_router_status)
                .show();
    }

    @Override
    public void onReconnect() {
        showRouterError();
    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onConnectFailed() {
        showRouterError();
    }
}
