package app.ui;

/**
 * The user's answer to a guest's stream request on a host-controlled receiver.
 */
public interface ConfirmationListener {

    void onAllow();

    void onDeny();

    /** Allow and show the guest full screen. */
    default void onFullScreen() {
    }

    /** The request was left unanswered (dialog closed): nothing is sent. */
    default void onWait() {
    }
}
