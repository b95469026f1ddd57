/*
 * Static entry points for app-wide analytics; starting tracking hands off to WhizGoogleAnalytics.
 */
package com.calvabex.analytics;

import android.content.Context;

public class Analytics {

    //===========================================================
    // START/STOP TRACKING
    //===========================================================
    public static void startTracking(Context context) {
        // Only the application context is passed on, whatever Context the caller supplies;
        // WhizGoogleAnalytics returns at once if its tracker already exists, so repeated calls are
        // cheap.
        WhizGoogleAnalytics.startTracking(context.getApplicationContext());
    }
    public static void stopTracking(Context context) {
    }

    //===========================================================
    // LOG EVENTS
    //===========================================================
    public static void logPageView(String pageName) {
    }
    public static void logSocialEvent(String network, String target) {
    }
    public static void logEvent(String category, String action, String label) {
    }
    public static void logMediaEvent(String category, String action, String label, String title, String description, String source) {
    }
    public static void onSearchEvent(String term, String category, String categoryId) {
    }
    public static void onAdImpressionEvent(String type, String source) {
    }
}
