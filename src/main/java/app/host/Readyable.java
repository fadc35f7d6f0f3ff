/*
 * Single query for whether the object is ready.
 */
package app.host;

public interface Readyable {
    boolean isReady();
}
