package com.teltetix.iezvu.app;

import android.content.Context;

/**
 * The app's Application: keeps the running instance so that helpers without a Context of their own can reach one.
 */
public class Application extends android.app.Application {

    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }
}
