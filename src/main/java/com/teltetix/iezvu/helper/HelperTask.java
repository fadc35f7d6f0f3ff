/*
 * Runnable whose run method does nothing.
 */
package com.teltetix.iezvu.helper;

class HelperTask implements Runnable {
    @Override
    public void run() {
    }
}
