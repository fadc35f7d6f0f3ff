package com.teltetix.androidkit.ezcast;

/**
 * Asks the receiver for a place on its screen, split in rows and columns.
 */
public interface AuthorizationApi extends Api {

    interface AuthorizationListener {
        enum DeniedReason {
            FULLY_OCCUPIED
        }

        void authorizationIsGranted(AuthorizationApi api, int width, int height);

        void authorizationIsDenied(AuthorizationApi api, DeniedReason reason);
    }

    void requestToDisplay(int width, int height);

    void cancelPendingRequest();
}
