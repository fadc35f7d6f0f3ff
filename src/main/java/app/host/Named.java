/*
 * Contract for anything that exposes a display name.
 */
package app.host;

public interface Named {
    String getName();
}
