/*
 * Callback contract for reporting upload size and bytes sent so far.
 */
package com.teltetix.ezdisplay.upload;

public interface ProgressListener {
    public void onStart(long total);
    public void onProgress(long progress);
}
