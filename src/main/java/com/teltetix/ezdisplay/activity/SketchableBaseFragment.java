/*
 * Tells the session guard, when one is set, each time the fragment stops, after the sketch
 * fragment's stop handling.
 */
package com.teltetix.ezdisplay.activity;

import common.SessionGuard;

public abstract class SketchableBaseFragment extends SketchFragment {

    private SessionGuard sessionGuard;

    @Override
    public void onStop() {
        super.onStop();
        if (sessionGuard != null) {
            sessionGuard.onFragmentStopped(this);
        }
    }
}
