package com.teltetix.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Network helpers.
 */
public class NetworkUtils {

    /** Looks a host name up, giving up after timeoutMillis (the platform's own lookup may wait much longer). */
    public static InetAddress resolveHost(String host, long timeoutMillis) throws UnknownHostException {
        FutureTask<InetAddress> lookup = new FutureTask<>(() -> InetAddress.getByName(host));
        Thread thread = new Thread(lookup, "resolve " + host);
        thread.setDaemon(true);
        thread.start();
        try {
            return lookup.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            lookup.cancel(true);
            throw new UnknownHostException(host);
        }
    }
}
