/*
 * Single query for whether a connection is currently up.
 */
package app.host;

public interface Connectable {
    boolean isConnected();
}
