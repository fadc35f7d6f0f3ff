/*
 * Completion step of a SafFragment download, which downloadFile posts to the main thread: it hides
 * the progress dialog and dispatches the saved file, as a file URI, by its MIME class.
 */
package com.teltetix.iezvu;

import android.net.Uri;

import java.io.File;

class DownloadCallback implements SafFragment.SaveCallback {
    final DownloadTask task;

    DownloadCallback(DownloadTask _task) {
        task = _task;
    }

    @Override
    public void onFileSaved(Object object) {
        task.fragment.showProgress(false);
        Uri destinationUri = Uri.fromFile((File) object);
        task.fragment.dispatchMedia(task.fragment.getMediaType(task.mediaType), destinationUri);
    }
}
