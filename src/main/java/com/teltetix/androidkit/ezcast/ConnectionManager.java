package com.teltetix.androidkit.ezcast;

/**
 * Told when an api loses or cannot open its link to the receiver.
 */
public interface ConnectionManager {
    void onConnectionFailed(Api api, Exception cause);
}
