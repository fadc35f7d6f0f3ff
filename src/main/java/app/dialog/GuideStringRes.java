package app.dialog;

/**
 * String resource ids of the guide dialog's title and buttons.
 */
public final class GuideStringRes {
    /**
     * These ids go to AlertDialog.Builder and TextView.setText, so each must name a string
     * resource.
     */
    public static final int negativeButtonTextId = 2131886824;
    public static final int positiveButtonTextId = 2131886827;
    public static final int titleTextId = 2131886828;

}
