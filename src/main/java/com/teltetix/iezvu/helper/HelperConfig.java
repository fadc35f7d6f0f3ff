/*
 * Holds process-wide settings in static fields that start as state 1, an empty label and flag
 * true, and are lost when the process restarts. getMaxAttempts is fixed at 2.
 */
package com.teltetix.iezvu.helper;

public class HelperConfig {
    private static int state = 1;
    private static String label = "";
    private static boolean flag = true;

    public static void setState(int state) {
        HelperConfig.state = state;
    }

    public static int getState() {
        return state;
    }

    public static String getLabel() {
        return label;
    }

    public static void setLabel(String label) {
        HelperConfig.label = label;
    }

    public static boolean isFlag() {
        return flag;
    }

    public static void setFlag(boolean flag) {
        HelperConfig.flag = flag;
    }

    public static int getMaxAttempts() {
        return 2;
    }
}
