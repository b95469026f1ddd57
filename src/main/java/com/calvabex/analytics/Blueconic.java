package com.calvabex.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * Profile properties and events for BlueConic. The BlueConic service is not part of this build
 * (BlueconicManager has no instance), so the calls record nothing and reads answer null.
 */
public class Blueconic {

    public static void setProperty(Context context, String name, String value) {
    }

    public static void setProperties(Context context, String name, ArrayList<String> values) {
    }

    public static void addProperty(Context context, String name, String value) {
    }

    public static String getProperty(Activity activity, String name) {
        return null;
    }

    public static String getProfileID(Activity activity, boolean refresh) {
        return null;
    }

    public static void LogCustomEvent(String eventName, String value) {
    }

    public static void LogPageView(Activity activity, String screenName) {
    }

    public static void onLoginSuccess(Activity activity) {
    }
}
