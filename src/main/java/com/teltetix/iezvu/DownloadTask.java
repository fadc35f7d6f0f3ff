/*
 * Runs on the new thread that SafFragment.handleResult starts. It copies the picked URI to local
 * storage through downloadFile, and a DownloadCallback built over this task's fields reports
 * completion.
 */
package com.teltetix.iezvu;

import android.net.Uri;

class DownloadTask implements Runnable {
    final SafFragment fragment;
    final String mediaType;
    final Uri uri;

    DownloadTask(SafFragment _fragment, String _mediaType, Uri _uri) {
        fragment = _fragment;
        mediaType = _mediaType;
        uri = _uri;
    }

    @Override
    public void run() {
        SafFragment.SaveCallback callback = new DownloadCallback(this);
        fragment.downloadFile(uri, callback);
    }
}
