/*
 * Collapses the notification shade by calling the hidden StatusBarManager class through
 * reflection.
 */
package app.util2;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class StatusBarUtils {

    public static void collapseStatusBar(Context context) {
        // Up to API 16 the method is named collapse; after that it is named collapsePanels.
        String methodName = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ? "collapse" : "collapsePanels";
        invokeStatusBarMethod(context, methodName);
    }

    private static void invokeStatusBarMethod(Context context, String methodName) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method method = statusbarManager.getMethod(methodName);
            method.invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
