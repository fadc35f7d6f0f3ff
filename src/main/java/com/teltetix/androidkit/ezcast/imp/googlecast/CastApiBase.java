/*
 * Base of the Chromecast apis. Each connect creates a CastSession on that connection and passes it
 * to attachStateListener. Disconnect closes the session and clears it.
 */
package com.teltetix.androidkit.ezcast.imp.googlecast;

import com.teltetix.androidkit.ezcast.ApiBuilder;
import com.teltetix.androidkit.ezcast.imp.LinkApi;
import com.teltetix.stream.RemoteDisplayConnection;

/**
 * Base of the Chromecast apis: one CastSession from connect() to disconnect().
 */
public class CastApiBase extends LinkApi {
    private CastSession castSession;

    public CastApiBase(ApiBuilder<?> builder) {
        super(builder);
    }

    protected CastSession getSession() {
        return castSession;
    }

    @Override
    protected void onConnected(RemoteDisplayConnection session) {
        castSession = new CastSession(this, session);
        attachStateListener(castSession);
    }

    @Override
    protected void onDisconnected(RemoteDisplayConnection session) {
        castSession.close();
        castSession = null;
    }

    /**
     * Empty hook called with each new session; getSession returns null outside a connection.
     */
    protected void attachStateListener(CastSession session) {
    }
}
