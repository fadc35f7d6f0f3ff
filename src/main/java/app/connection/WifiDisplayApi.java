/*
 * Connects a TrackableApi to a display through a DisplayClient taken from the shared ApiFactory.
 * connect acquires the client for the builder's device, attaches an error listener that reports
 * failures to the builder's connection manager, and then runs the base connect. disconnect hands
 * the client back, detaches the listener and clears the field before the base disconnect.
 */
package app.connection;

import com.teltetix.androidkit.ezcast.ApiBuilder;
import com.teltetix.androidkit.ezcast.TrackableApi;

import app.display.DisplayClient;

public class WifiDisplayApi extends TrackableApi {
    /**
     * Static, so every WifiDisplayApi draws its clients from the one cache, keyed by device
     * address.
     */
    private static ApiFactory factory = new ApiFactory();
    private DisplayClient api;
    private DisplayClient.ErrorListener errorListener;
    private ApiBuilder<?> apiBuilder;

    public<T> WifiDisplayApi(ApiBuilder<T> apiBuilder) {
        super(apiBuilder);
        this.apiBuilder = apiBuilder;
    }

    protected DisplayClient getApi() {
        return api;
    }

    @Override
    public void connect() {
        api = factory.acquire(apiBuilder);
        errorListener = new DisplayClient.ErrorListener() {
            @Override
            public void onError(Exception e) {
                // With no connection manager, client errors are dropped.
                if (apiBuilder.getConnectionManager() != null) {
                    apiBuilder.getConnectionManager().onConnectionFailed(WifiDisplayApi.this, e);
                }
            }
        };
        api.addErrorListener(errorListener);
        super.connect();
    }

    @Override
    public void disconnect() {
        if (api != null) {
            factory.release(api, apiBuilder);
            api.removeErrorListener(errorListener);
            // Clearing the field makes a second disconnect skip the release and run only the base
            // disconnect.
            api = null;
        }
        super.disconnect();
    }
}
