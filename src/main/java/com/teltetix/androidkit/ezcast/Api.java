package com.teltetix.androidkit.ezcast;

/**
 * A link to one receiver: connect() opens it, disconnect() closes it.
 */
public interface Api {
    void connect();

    void disconnect();
}
