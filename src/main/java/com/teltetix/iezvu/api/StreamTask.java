/*
 * Uploads the pending subtitle off the UI thread, then starts playback on the UI thread in
 * onPostExecute.
 */
package com.teltetix.iezvu.api;

import android.os.AsyncTask;

class StreamTask extends AsyncTask<Void, Integer, Void> {
    final StreamAuthorizationListener listener;
    StreamTask(StreamAuthorizationListener l) {
        listener = l;
    }
 
    @Override
    protected Void doInBackground(Void... params) {
        try {
            listener.apiManager.mediaPlayer.uploadSubtitle(listener.apiManager.pendingStream, listener.apiManager.pendingStreamName);
            // Pending fields are cleared only after a successful upload; on failure they stay set
            // and playback still starts.
            listener.apiManager.pendingStream = null;
            listener.apiManager.pendingStreamName = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.startPlayback();
    }
}
