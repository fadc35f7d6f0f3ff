package app.dialog;

/**
 * Style resource id of the guide dialog's theme.
 */
public final class DialogThemeRes {

    /**
     * Passed as the AlertDialog.Builder theme, so it must name a style resource.
     */
    public static final int themeId = 2131951878;
}
