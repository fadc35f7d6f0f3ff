/*
 * Launches activities for a result through a headless fragment attached to the given activity. The
 * constructor reuses the fragment found under a fixed tag or adds one, and launch hands each
 * intent and its callback to that fragment.
 */
package com.teltetix.iezvu.helper;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

public class ActivityResultHelper {
    private OnActResultEventDispatcherFragment dispatcher;

    public ActivityResultHelper(Activity activity) {
        dispatcher = getOrAddDispatcher(activity);
    }

    private OnActResultEventDispatcherFragment getOrAddDispatcher(Activity activity) {
        final String TAG = "on_act_result_event_dispatcher";
        final FragmentManager fragmentManager = activity.getFragmentManager();
        OnActResultEventDispatcherFragment dispatcher = findDispatcher(fragmentManager);
        if (dispatcher == null) {
            dispatcher = new OnActResultEventDispatcherFragment();
            // Allows the add even after the activity has saved its state, where a plain commit
            // would throw.
            fragmentManager.
                    beginTransaction().
                    add(dispatcher, TAG)
                    .commitAllowingStateLoss();
            // Runs the add at once, so a second helper built for the same activity finds this
            // fragment by tag instead of adding another.
            fragmentManager.executePendingTransactions();
        }
        return dispatcher;
    }

    private OnActResultEventDispatcherFragment findDispatcher(FragmentManager fragmentManager) {
        // Must equal the tag used when adding, or every helper would add its own fragment.
        final String TAG = "on_act_result_event_dispatcher";
        return (OnActResultEventDispatcherFragment) fragmentManager.findFragmentByTag(TAG);
    }

    public interface ActivityResultCallback {
        void onActivityResult(int resultCode, Intent data);
    }

    public void launch(Intent intent, ActivityResultCallback callback) {
        dispatcher.startActivityForResultCallback(intent, callback);
    }
}
