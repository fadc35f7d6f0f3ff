/*
 * Adapts RefCountedCache to display clients keyed by device IP address. keyOf takes the address
 * from the builder's device, create opens a DisplayClient for that address with the builder's
 * context, and destroy closes the client it is handed.
 */
package app.connection;

import com.teltetix.androidkit.ezcast.ApiBuilder;

import app.display.DisplayClient;
import cache.refcounted.RefCountedCache;

import java.net.InetAddress;

public class ApiFactory extends RefCountedCache<DisplayClient, InetAddress> {

    @Override
    protected DisplayClient create(ApiBuilder<?> apiBuilder) {
        return new DisplayClient(apiBuilder.getContext(), apiBuilder.getDevice().getIpAddress());
    }

    @Override
    protected InetAddress keyOf(ApiBuilder<?> apiBuilder) {
        return apiBuilder.getDevice().getIpAddress();
    }

    @Override
    protected void destroy(DisplayClient client, ApiBuilder<?> apiBuilder) {
        client.close();
    }
}
