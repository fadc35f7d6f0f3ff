package com.teltetix.iezvu.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts an activity for its result from a helper that is not an activity: a headless fragment
 * added to the given activity receives the result, hands it to the listener and removes itself.
 * It is kept across a configuration change that recreates the activity, so the listener still
 * gets the result.
 */
public class ActivityLauncher {

    public interface ResultListener {
        void onActivityResult(int resultCode, Intent intent);
    }

    private static final int REQUEST_CODE = 0x4A1;
    private final Activity activity;

    public ActivityLauncher(Activity activity) {
        this.activity = activity;
    }

    public void startForResult(Intent intent, ResultListener listener) {
        ResultFragment fragment = new ResultFragment();
        fragment.request = intent;
        fragment.listener = listener;
        fragment.setRetainInstance(true);
        activity.getFragmentManager().beginTransaction()
                .add(fragment, ActivityLauncher.class.getName()).commitAllowingStateLoss();
    }

    public static class ResultFragment extends Fragment {
        Intent request;
        ResultListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (request != null && savedInstanceState == null) {
                startActivityForResult(request, REQUEST_CODE);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_CODE) {
                return;
            }
            if (listener != null) {
                listener.onActivityResult(resultCode, data);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
