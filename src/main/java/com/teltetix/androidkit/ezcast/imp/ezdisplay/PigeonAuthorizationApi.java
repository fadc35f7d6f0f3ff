/*
 * Answers a display request by asking the open connection whether an area of the given size may be
 * shown. The outcome goes, within the same call, to the listener taken from the builder. Without a
 * connection nothing is reported.
 */
package com.teltetix.androidkit.ezcast.imp.ezdisplay;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApiBuilder;
import com.teltetix.stream.MultiRegionsStatus;
import com.teltetix.stream.RemoteDisplayConnection;

public class PigeonAuthorizationApi extends PigeonBaseApi implements AuthorizationApi {
    private AuthorizationListener authorizationListener;

    public PigeonAuthorizationApi(AuthorizationApiBuilder apiBuilder) {
        super(apiBuilder);
        authorizationListener = apiBuilder.getAuthorizationListener();
    }

    @Override
    public void requestToDisplay(int width, int height) {
        if (session != null) {
            RemoteDisplayConnection.AuthorizationResult authorizationResult = session.checkAuthorization(width, height);
            if (authorizationResult == RemoteDisplayConnection.AuthorizationResult.ALLOW) {
                if (authorizationListener != null) {
                    // A grant carries the width and height the connection reports when it exposes
                    // them; otherwise 1 by 1 is reported.
                    if (session instanceof MultiRegionsStatus) {
                        authorizationListener.authorizationIsGranted(this, ((MultiRegionsStatus) session).getWidth(), ((MultiRegionsStatus) session).getHeight());
                    } else {
                        authorizationListener.authorizationIsGranted(this, 1, 1);
                    }
                }
            } else {
                // Every result other than ALLOW is reported as FULLY_OCCUPIED.
                if (authorizationListener != null) {
                    authorizationListener.authorizationIsDenied(this, AuthorizationListener.DeniedReason.FULLY_OCCUPIED);
                }
            }
        }
    }

    @Override
    public void cancelPendingRequest() {
    }
}
