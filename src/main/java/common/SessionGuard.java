package common;

import android.app.Fragment;

/** Told when a screen that shows content on the receiver has stopped. */
public interface SessionGuard {
    void onFragmentStopped(Fragment fragment);
}
