/*
 * Yes-or-no queries for connection, lock, activity and playback abilities such as seek, pause and
 * mirror.
 */
package app.host;

public interface Capabilities {
    boolean isOnline();
    boolean isLocked();
    boolean isRetryable();
    boolean isWireless();
    boolean isSupported();
    boolean isIdle();
    boolean isStreaming();
    boolean isActive();
    boolean canSeek();
    boolean canPause();
    boolean canMirror();
}
