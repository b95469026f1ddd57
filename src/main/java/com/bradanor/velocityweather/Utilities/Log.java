/*
 * Writes verbose and error messages to the Android log, all under one fixed tag so they can be
 * filtered together.
 */
package com.bradanor.velocityweather.Utilities;

/**
 * The library's log, under one tag.
 */
public final class Log {

    private static final String TAG = "VelocityWeather";

    private Log() {
    }

    public static void v(String message) {
        android.util.Log.v(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}
