package wifiguide;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.teltetix.ezcastpro.R;

/**
 * Shown while the phone waits for Wi-Fi before it opens the cast settings; the host dismisses it
 * when Wi-Fi comes or the wait times out. Its buttons hand the other ways to connect to the host
 * activity, when that implements GuideHost.GuideListener.
 */
public class GuideFragment extends DialogFragment {

    private GuideHost.GuideListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GuideHost.GuideListener) {
            listener = (GuideHost.GuideListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wifi_guide_fragment, container, false);
        view.findViewById(R.id.wifi_guide_usb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                if (listener != null) listener.onUsbMirrorRequested();
            }
        });
        view.findViewById(R.id.wifi_guide_hotspot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                if (listener != null) listener.onWifiApRequested();
            }
        });
        view.findViewById(R.id.wifi_guide_wait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onProgressRequested();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) listener.onAdPopUpRequested();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
