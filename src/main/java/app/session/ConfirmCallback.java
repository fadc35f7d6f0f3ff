/*
 * Sends the user's answer to a full-screen stream request back through the responder as a reply
 * string. It then restores the player's host-request window and clears the player manager's
 * helper, which held this callback while the request was open.
 */
package app.session;

import app.control.MediaPlayerManager;
import com.teltetix.iezvu.helper.HostControlGateway;
import app.ui.ConfirmationListener;

class ConfirmCallback implements ConfirmationListener {
    final HostControlGateway.StreamRequestResponder responder;
    final HostRequestListener requestListener;
    ConfirmCallback(HostRequestListener requestListener, HostControlGateway.StreamRequestResponder responder) {
        this.requestListener = requestListener;
        this.responder = responder;
    }

    @Override
    public void onAllow() {
        // Allow also pauses the local player, which deny does not.
        responder.sendAnswerRequestStreamFullScreen("allow");
        MediaPlayerManager.getInstance().showHostRequestWindow(requestListener.context);
        MediaPlayerManager.getInstance().setHelper(null);
        MediaPlayerManager.getInstance().pausePlayer();
    }

    @Override
    public void onDeny() {
        responder.sendAnswerRequestStreamFullScreen("deny");
        MediaPlayerManager.getInstance().showHostRequestWindow(requestListener.context);
        MediaPlayerManager.getInstance().setHelper(null);
    }

    /**
     * Waiting sends no reply and leaves the helper set.
     */
    @Override
    public void onWait() {

    }
}
