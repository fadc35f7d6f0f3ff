/*
 * Listens for full-screen stream requests. Each request is packed into a Bundle for the player
 * manager's request dialog, with a ConfirmCallback installed as helper to carry the user's answer
 * back through the responder. Answers from the other side go to the player manager's host-request
 * callback, if one is registered. Service updates and disconnects are ignored here.
 */
package app.session;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.control.MediaPlayerManager;
import com.teltetix.iezvu.helper.HostControlGateway;

class HostRequestListener implements HostControlGateway.HostControlListener {
    /**
     * Later cast to Activity to show the dialog, so it must be an Activity or that cast throws
     * ClassCastException; ConfirmCallback also reads it.
     */
    final Context context;
    HostRequestListener(HostSession session, Context context) {
        this.context = context;
    }

    @Override
    public void onServiceUpdated() {

    }

    @Override
    public void onDisconnect2(int reason, String error_message) {

    }

    @Override
    public void onAskRequestStream(String host_name, String host_ip, byte[] image, HostControlGateway.StreamRequestResponder responder) {
        Bundle b = new Bundle();
        b.putString("com.teltetix.iezvu.widget.HostRequestDialog.hostname", host_name);
        b.putString("com.teltetix.iezvu.widget.HostRequestDialog.ip", host_ip);
        b.putBoolean("com.teltetix.iezvu.widget.HostRequestDialog.requestfullscreen", true);
        b.putByteArray("com.teltetix.iezvu.widget.HostRequestDialog.showimage", image);

        // Installed before the dialog is shown; each request gets a new callback holding this
        // listener and that request's own responder.
        MediaPlayerManager.getInstance().setHelper(new ConfirmCallback(this, responder));

        MediaPlayerManager.getInstance().showHostRequest((Activity)context,  b);
    }

    @Override
    public void onRequestStreamAnswer(String response) {
        MediaPlayerManager.HostRequestListener listener = MediaPlayerManager.getInstance().getHostRequestCallback();
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
