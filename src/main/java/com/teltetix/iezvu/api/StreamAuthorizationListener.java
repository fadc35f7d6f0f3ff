/*
 * Grant handler for one media-playback request. It carries the URL, title, duration and thumbnail,
 * prepares the ApiManager's stream controller and media player on grant, and then starts playback,
 * either directly or after StreamTask uploads a pending subtitle. It writes ApiManager's
 * package-private fields directly, and the request it records in streamInfo is the one ApiManager
 * replays after a device switch.
 */
package com.teltetix.iezvu.api;

import android.content.Context;
import android.os.AsyncTask;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApi.AuthorizationListener;
import com.teltetix.androidkit.ezcast.AuthorizationApi.AuthorizationListener.DeniedReason;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.NonCancelableDialogFragment;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.helper.DisplayPosition;

class StreamAuthorizationListener implements AuthorizationListener {
    final ApiManager apiManager;
    final String url, title, thumbnailUrl;
    final long duration;
    final Context context;
    StreamAuthorizationListener(ApiManager apiManager, String url, String title, long duration, String thumbnailUrl, Context ctx) {
        this.apiManager = apiManager;
        this.url = url;
        this.title = title;
        this.duration = duration;
        this.thumbnailUrl = thumbnailUrl;
        context = ctx;
    }

    final void startPlayback() {
        // Records the request before playing so that restoreStreamState can repeat it; any
        // exception from these steps is only printed.
        try {
            apiManager.changeState(ApiManager.ApiState.Stream);
            apiManager.streamInfo = null;
            apiManager.streamInfo = apiManager.new StreamRequest(url, title, duration, thumbnailUrl);
            apiManager.mediaPlayer.play(context, url, title, duration, thumbnailUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void authorizationIsGranted(AuthorizationApi authorizer, int splitCount, int pos) {
        if (apiManager.streamController == null) {
            apiManager.initStreamController();
        }
        if (apiManager.mediaPlayer == null) {
            // The player is created and connected once and reused by later grants; ApiManager is
            // its state listener, so player events reach mediaPlayerListeners.
            apiManager.mediaPlayer = new MediaPlayerController();
            apiManager.mediaPlayer.connectPlayer(MediaPlayerManager.getInstance().getDeviceInfo(), apiManager, new StreamConnectionManager(this));
        }

        if (MediaPlayerManager.getInstance().getDeviceInfo() instanceof DemoDeviceInfo) {
            // Demo devices render into the local VideoView set through setVideoView.
            apiManager.mediaPlayer.attachVideoView(apiManager.videoView);
        }

        DisplayPosition.setSplitCount(splitCount);
        DisplayPosition.setPosition(pos);

        // A pending subtitle is uploaded first; playback starts when the task finishes
        if (apiManager.pendingStream != null) {
            new StreamTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            startPlayback();
        }
    }

    @Override
    public void authorizationIsDenied(AuthorizationApi authorizer, DeniedReason reason) {
        // Drops the authorizer, then shows a non-cancelable denial notice using the context from
        // the request.
        apiManager.disconnect();

        MediaPlayerManager.getInstance().setActivity(context);
        NonCancelableDialogFragment.newInstance(0, context.getString(R.string.message_request_denied), android.R.drawable.ic_dialog_info).show(MediaPlayerManager.getInstance().getActivity().getFragmentManager(), context.getString(R.string.title_request_denied));
    }

}
