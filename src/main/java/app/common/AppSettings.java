/*
 * Holds process-wide settings in unsynchronized static fields that start as mode 1, an empty name
 * and enabled. Any change is lost when the process ends. getLimit always returns 3 and has no
 * setter.
 */
package app.common;

public class AppSettings {
    private static int mode = 1;
    private static String name = "";
    private static boolean enabled = true;

    public static int getMode() {
        return mode;
    }

    public static String getName() {
        return name;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static int getLimit() {
        return 3;
    }

    public static void setMode(int mode) {
        AppSettings.mode = mode;
    }

    public static void setEnabled(boolean enabled) {
        AppSettings.enabled = enabled;
    }

    public static void setName(String name) {
        AppSettings.name = name;
    }
}
