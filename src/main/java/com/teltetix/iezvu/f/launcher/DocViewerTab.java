/*
 * Shows the document viewer by adding a DocViewerFragment to the main container, or by reattaching
 * the one already there. The fragment is tagged with the descriptor's tag, so later calls find the
 * same instance. connectWithOptions opens the connection flow, and connect opens this mode by its
 * mode id.
 */
package com.teltetix.iezvu.f.launcher;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.DocViewerFragment;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.EzCastActivity;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.mode.DisplayMode;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.f.service.DocumentService;

public class DocViewerTab extends DisplayMode {
    private DocumentService page = new DocumentService();

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    @Override
    public void start(Activity activity, Bundle bundle, DeviceInfo info) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // The device info is written into the caller's bundle before the lookup. However, the
        // bundle reaches only a newly created fragment, so a reattached fragment keeps the
        // arguments it was given earlier.
        bundle.putParcelable("com.teltetix.DocViewerFragment.device_info", info);
        DocViewerFragment webViewFragment = (DocViewerFragment) fm.findFragmentByTag(getDescriptor().getTag());
        if (webViewFragment == null) {
            DocViewerFragment fragment = new DocViewerFragment();
            fragment.setArguments(bundle);
            // Requires the activity to be an EzCastActivity, otherwise the cast throws a
            // ClassCastException.
            fragment.setMainActivity((EzCastActivity)activity);
            fragment.setOnFinishListener(new DocViewerFragment.OnFinishListener() {
                @Override
                public void onFinish() {}
            });
            transaction.add(R.id.ezcast_main, fragment, getDescriptor().getTag());
        } else {
            transaction.attach(webViewFragment);
        }

        // Nothing changes on screen until the commit; commit schedules the transaction rather than
        // running it at once.
        transaction.commit();
    }

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        activity.startConnection();
    }

    @Override
    public void connect(final IEzVuMainActivity activity, DeviceInfo info) {
        activity.openMode(info, getDescriptor().getModeId(), null);
    }
}
