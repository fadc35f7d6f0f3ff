package app.setup;

/** An activity that shows one progress indicator for the setup screens it hosts. */
public interface ProgressHost {
    void showProgress();

    void hideProgress();
}
