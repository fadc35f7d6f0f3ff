/*
 * Reports display authorization for a cast session to the listener taken from the builder. When
 * requestToDisplay finds the current session ready, it grants at once on the caller's thread.
 * Otherwise it starts a background thread that checks getSession every 500 ms and grants once the
 * session becomes ready. If the session disappears while it waits, it stops without granting.
 */
package com.teltetix.androidkit.ezcast.imp.googlecast;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApiBuilder;

public class CastAuthorizationApi extends CastApiBase implements AuthorizationApi {

    private AuthorizationListener authorizationListener;

    public CastAuthorizationApi(AuthorizationApiBuilder builder) {
        super(builder);
        authorizationListener = builder.getAuthorizationListener();
    }

    @Override
    public void requestToDisplay(final int width, final int height) {
        final CastSession session = getSession();
        // With no session at all, nothing happens and the listener is never called.
        if (session != null) {
            if (session.isReady()) {
                if (authorizationListener != null) {
                    authorizationListener.authorizationIsGranted(this, 1, 1);
                }
            } else {
                // start another thread to check if session is ready after a while
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //--- polling if cast session is ready
                        CastSession ss = null ;
                        // Exits either when the session is ready or when getSession returns null;
                        // ss keeps whichever value stopped the loop.
                        while ((ss = getSession()) != null && !ss.isReady()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // An interrupt is only printed, and polling carries on.
                                e.printStackTrace();
                            }
                        }

                        // A null ss means the session went away while waiting, so no grant is
                        // reported.
                        if(ss != null && authorizationListener != null) {
                            // This callback runs on the polling thread, not on the thread that
                            // called requestToDisplay.
                            authorizationListener.authorizationIsGranted(CastAuthorizationApi.this, 1, 1);
                        }

                    }
                }).start();
            }
        }
    }

    @Override
    public void cancelPendingRequest() {

    }
}
