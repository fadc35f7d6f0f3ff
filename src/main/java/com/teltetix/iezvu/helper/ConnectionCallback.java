/*
 * Callback pair that reports whether a connection attempt succeeded or failed.
 */
package com.teltetix.iezvu.helper;

public interface ConnectionCallback {
    void onSuccess();
    void onFailure();
}
