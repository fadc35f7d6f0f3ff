/*
 * Callback for type-and-parameter requests that return a boolean, and for state-change actions.
 */
package com.teltetix.iezvu.helper;

public interface HelperListener {
    boolean onRequested(int type, int param);
    void onStateChanged(int action);
}
