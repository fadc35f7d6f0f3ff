package app.dialog;

/**
 * Layout resource id of the guide dialog's content view.
 */
public final class GuideLayoutRes {
    /**
     * Passed straight to the inflater as the guide dialog's content view.
     */
    public static final int layoutId = 2131493190;

}
