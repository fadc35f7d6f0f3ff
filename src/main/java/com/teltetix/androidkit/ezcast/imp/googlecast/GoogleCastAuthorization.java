/*
 * Grants display authorization once the cast session returned by the base class is ready. If the
 * session is already ready, the listener is told at once. If not, a background thread checks every
 * 500 ms until the session is ready or gone. No session, or a session that vanishes while waiting,
 * means no callback at all.
 */
package com.teltetix.androidkit.ezcast.imp.googlecast;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApiBuilder;

public class GoogleCastAuthorization extends CastApiBase implements AuthorizationApi{

    private AuthorizationApi.AuthorizationListener authorizationListener;

    public GoogleCastAuthorization(AuthorizationApiBuilder builder) {
        super(builder);
        this.authorizationListener = builder.getAuthorizationListener();
    }

    @Override
    public void requestToDisplay(int width, int height) {
        final CastSession session = getSession();
        if (session != null) {
            if (session.isReady()) {
                if (authorizationListener != null) {
                    // The requested width and height are not used; the grant always reports 1 and
                    // 1.
                    authorizationListener.authorizationIsGranted(this, 1, 1);
                }
            } else {
                // Poll until the session is ready or gone, then grant authorization
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CastSession session = getSession();
                        // getSession() is re-read on each pass, so the loop ends either when the
                        // session becomes ready or when it returns null.
                        while (session != null && !session.isReady()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // An interrupt is only logged and the polling carries on, so
                                // interrupting the thread does not stop it.
                                e.printStackTrace();
                            }
                            session = getSession();
                        }
                        if (session != null && authorizationListener != null) {
                            authorizationListener.authorizationIsGranted(GoogleCastAuthorization.this, 1, 1);
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void cancelPendingRequest() {
        return;
    }
}
