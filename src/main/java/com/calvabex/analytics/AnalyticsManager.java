package com.calvabex.analytics;

import android.app.Activity;

/**
 * Page views and subscriber status for the analytics that the screens do not log themselves:
 * Google Analytics is started, the subscriber status becomes a Firebase user property, and each
 * page view becomes a Firebase screen view, logged again when its screen comes back.
 */
public class AnalyticsManager {

    private static String sSection;
    private static FBAnalytics.Event sLastPageView;

    public static void initAnalytics(Activity activity) {
        Analytics.startTracking(activity);
    }

    /** The section that page views without their own section are counted in. */
    public static void setSection(String section) {
        sSection = section;
    }

    public static void setUserSubscriberStatus(int status) {
        FBAnalytics.setSubscriberStatusProperty(status);
    }

    public static void logPageView(Activity activity, String title, String url, String section, String author) {
        sLastPageView = new FBAnalytics.EventBuilder("screen_view")
                .add("screen_name", title)
                .add("screen_class", activity.getLocalClassName())
                .add(FBAnalytics.Param.CONTENT_URL, url)
                .add(FBAnalytics.Param.SECTION_NAME, section != null ? section : sSection)
                .add("author", author)
                .build();
        FBAnalytics.logEvent(sLastPageView);
    }

    public static void resumeLastPageView(Activity activity) {
        if (sLastPageView != null) FBAnalytics.logEvent(sLastPageView);
    }
}
