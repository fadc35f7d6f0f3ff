package app.auth;

/**
 * Hears the system's home and recent-apps keys (HomeWatcher).
 */
public interface HomeKeyListener {
    void onHomePressed();

    void onRecentAppsPressed();
}
