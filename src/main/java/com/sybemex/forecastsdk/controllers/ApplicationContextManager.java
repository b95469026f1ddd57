package com.sybemex.forecastsdk.controllers;

import android.content.Context;

/**
 * Holds the application context for the SDK's managers; the app sets it before it starts the SDK.
 */
public class ApplicationContextManager {

    private static final ApplicationContextManager instance = new ApplicationContextManager();

    private Context appContext;

    public static ApplicationContextManager getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        appContext = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getAppContext() {
        return appContext;
    }
}
