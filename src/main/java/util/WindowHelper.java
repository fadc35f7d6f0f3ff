package util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window settings of the casting screens: the screen stays on while one is shown.
 */
public final class WindowHelper {
    private WindowHelper() {
    }

    public static void apply(Activity activity, boolean keepScreenOn) {
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
