package app.setup;

/** A setup screen that puts its own title in the host's action bar. */
public interface ScreenFragment {
    void updateTitle();
}
