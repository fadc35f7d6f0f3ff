/*
 * Screen for connecting to a device directly. It also receives connection results from the
 * navigator through SetupFragmentCallbacks. The back icon logs a failed direct link and steps
 * back. The connected option appears only after a delay and asks the navigator to connect over
 * Wi-Fi. A failed connection shows a short toast, while the reconnect and retry callbacks do
 * nothing here.
 */
package app.guide;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.BackPressHandler;

import app.analytics.Analytics;

public class DirectConnectFragment extends Fragment implements BackPressHandler, SetupWizardController.SetupFragmentCallbacks {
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
        return R.layout.layout_guide_direct_connect;
    }

    private void bindViews(View view) {
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendEvent("guide", "user failed", "direct link_back");
                // Goes through onBackPressed, so the back icon and the system back key both take
                // the same path through goBack.
                onBackPressed();
            }
        });

        view.findViewById(R.id.iv_connected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.connectByWifi();
            }
        });

        // Reveal the "connected" option after a short delay.
        Handler mHandler = new Handler(Looper.getMainLooper());
        // The delay is 5000 ms. The runnable captures the view passed to this bindViews call, so
        // it changes that view and no later one.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // isAdded is false once the fragment has left its activity. This keeps the view
                // from being changed if the screen closes during those five seconds.
                if (isAdded()) {
                    view.findViewById(R.id.layout_connected).setVisibility(View.VISIBLE);
                }
            }
        }, 5000);
    }

    @Override
    public void onConnectFailed() {
        // The toast is posted to the main thread, so this callback can be invoked from any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.text_connection_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onReconnect() {

    }

    @Override
    public void onRetry() {

    }
}
