/*
 * Builds DisplayMode instances by reflection, from a class or a class name, or builds a CustomTab
 * configured from ModeSettings.
 */
package com.teltetix.iezvu.mode;

import com.teltetix.iezvu.f.launcher.CustomTab;

public class ModeFactory {
    /**
     * Uses the public no-argument constructor. Instantiation or access failures print a stack
     * trace and return null, and a class that is not a DisplayMode throws ClassCastException at
     * the cast.
     */
    public static final DisplayMode create(Class<?> cls) {
        DisplayMode mode = null;
        try {
            mode = (DisplayMode) cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return mode;
    }

    public static final DisplayMode createByName(String name) {
        DisplayMode mode = null;
        try {
            // An unknown class name likewise prints a stack trace and yields null.
            Class<?> cls = Class.forName(name);
            mode = create(cls);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return mode;
    }

    public static final DisplayMode createFromSettings(ModeSettings settings) {
        // The options are applied to a freshly made CustomTab, so each call returns a separate
        // instance.
        CustomTab tab = (CustomTab)create(CustomTab.class);
        tab.setOptions(settings);
        return tab;
    }
}
