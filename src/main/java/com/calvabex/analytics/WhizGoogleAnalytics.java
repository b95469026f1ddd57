/*
 * Sends Google Analytics hits to one or two trackers held in static fields. startTracking builds
 * them once, from a resource id when the usehardcodedgaid flag is set or otherwise from the
 * AppConfig main and rollup keys. Each log method returns early while no main tracker exists;
 * otherwise it builds a screen-view, event or social hit carrying logged-in and subscriber
 * dimensions plus optional ones, and send delivers the same map to both trackers.
 * initCustomDimensions must run first to load the category, story URL and search term dimension
 * indexes.
 */
package com.calvabex.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WhizGoogleAnalytics {

    private static final String LOG_TAG = "WhizGAV";

    public static void initCustomDimensions(Context appContext) {
        // Indexes are read from integer resources; before this runs the three fields hold Java's
        // default of 0.
        CATEGORY = appContext.getResources().getInteger(R.integer.gaCategory);
        STORY_URL = appContext.getResources().getInteger(R.integer.gaStoryUrl);
        SEARCH_TERM = appContext.getResources().getInteger(R.integer.gaSearchTerm);
    }

    static void startTracking(Context appContext) {

        // A second call returns here, so trackers are created once and never replaced.
        if (mTracker != null) {
            return;
        }
        Log.i(LOG_TAG, "startTracking: " + appContext.getPackageName());

        String google_trackingId;
        String google_trackingId2;
        boolean usehardcodedgaid = appContext.getResources().getBoolean(R.bool.usehardcodedgaid);

        if (usehardcodedgaid) {
            google_trackingId = appContext.getString(R.string.ga_trackingId);
            // With the hardcoded id there is never a rollup tracker.
            google_trackingId2 = null;
        }
        else {
            google_trackingId = AppConfig.getGoogleAnalyticsKey();
            google_trackingId2 = AppConfig.getGoogleAnalyticsKeyRollup();
        }

        // The id must be non-null, non-empty and not the text "null" in any case, so "NULL" from
        // config leaves tracking off and every log method returns early.
        if (google_trackingId != null && (google_trackingId.length() > 0) && (!google_trackingId.equalsIgnoreCase("null"))) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(appContext);
            mTracker = ga.newTracker(google_trackingId);

            // StringUtils.isEmpty covers both null and "", so the rollup tracker exists only when
            // a second id is given.
            if ( ! StringUtils.isEmpty(google_trackingId2)) {
                mTracker2 = ga.newTracker(google_trackingId2);
            }
        }
    }

    private static String isLoggedIn() {
        String userName = LoginManager.getLoggedInUserName();
        // Dimension values are the strings "True" or "False"; a null or empty user name counts as
        // logged out.
        return (!TextUtils.isEmpty(userName) ? "True" : "False");
    }

    private static String isSubscriber() {
        return (AnalyticsData.isSubscriber() ? "True" : "False");
    }

    /**
     * Expects mTracker to be non-null, which every caller checks first; the map is logged key by
     * key before sending.
     */
    private static void send(Map<String, String> hitParams) {

        for (Map.Entry<String, String> entry : hitParams.entrySet()) {
            Log.i(LOG_TAG, "Key: \"" + entry.getKey() + "\" Value: \"" + entry.getValue() + "\"");
        }

        mTracker.send(hitParams);

        if (mTracker2 != null) {
            // The rollup tracker gets the identical hit map.
            mTracker2.send(hitParams);
        }
    }

    public static void logScreenView(String screenName, String category, String searchTerm, String storyUrl) {
        Log.i(LOG_TAG, "logPageView('" + screenName + "')");
        if (mTracker == null) {
            return;
        }
        // The screen name is set on the main tracker itself, so it stays attached to later hits
        // that tracker sends until the next screen view.
        mTracker.setScreenName(screenName);
        HitBuilders.ScreenViewBuilder viewBuilder = new HitBuilders.ScreenViewBuilder();
        if (category != null) {
            viewBuilder.setCustomDimension(CATEGORY, category);
        }
        if (searchTerm != null) {
            viewBuilder.setCustomDimension(SEARCH_TERM, searchTerm);
        }
        if (storyUrl != null) {
            viewBuilder.setCustomDimension(STORY_URL, storyUrl);
        }
        // Screen views also carry the platform dimension, which event and social hits do not.
        viewBuilder
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber())
                .setCustomDimension(PLATFORM, "Android");
        Map<String, String> hitParams = viewBuilder.build();
        send(hitParams);
    }

    /**
     * Basic event hit: category, action and label plus the logged-in and subscriber dimensions.
     */
    public static void logEvent(String category, String action, String label) {
        Log.i(LOG_TAG, "logEvent('" + category + "', '" + action + "', '" + label + "')");
        if (mTracker == null) {
            return;
        }
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category);
        eventBuilder.setAction(action);
        eventBuilder.setLabel(label);
        eventBuilder
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        Map<String, String> hitParams = eventBuilder.build();
        send(hitParams);
    }

    /**
     * Same as the three-argument overload, plus section, article URL and search term dimensions,
     * each added only when non-null.
     */
    public static void logEvent(String category, String action, String label, String sectionName, String articleUrl, String searchTerm) {
        Log.i(LOG_TAG, "logEvent('" + category + "', '" + action + "', '" + label + "')");
        if (mTracker == null) {
            return;
        }
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(category);
        eventBuilder.setAction(action);
        eventBuilder.setLabel(label);
        eventBuilder
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        if (sectionName != null) {
            eventBuilder.setCustomDimension(CATEGORY, sectionName);
        }
        if (articleUrl != null) {
            eventBuilder.setCustomDimension(STORY_URL, articleUrl);
        }
        if (searchTerm != null) {
            eventBuilder.setCustomDimension(SEARCH_TERM, searchTerm);
        }
        Map<String, String> hitParams = eventBuilder.build();
        send(hitParams);
    }

    public static void logSectionVideoEvent(String label, String category, String url, String title, String uuid) {
        Log.d(LOG_TAG, "logEvent('Video Interactions', 'Section Video Played', '" + label + "')");
        if (mTracker == null) {
            return;
        }
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        // Category and action are fixed here; only the label and the optional content dimensions
        // vary.
        eventBuilder.setCategory("Video Interactions");
        eventBuilder.setAction("Section Video Played");
        eventBuilder.setLabel(label);
        eventBuilder
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        if (category != null) {
            eventBuilder.setCustomDimension(CATEGORY, category);
        }
        if (url != null) {
            eventBuilder.setCustomDimension(STORY_URL, url);
        }
        if (title != null) {
            eventBuilder.setCustomDimension(CONTENT_TITLE, title);
        }
        if (uuid != null) {
            eventBuilder.setCustomDimension(CONTENT_GUID, uuid);
        }
        Map<String, String> hitParams = eventBuilder.build();
        send(hitParams);
    }

    /**
     * Same dimensions as logSectionVideoEvent, but the action text depends on autoPlay.
     */
    public static void logArticleVideoEvent(boolean autoPlay, String label, String category, String url, String title, String uuid) {
        Log.i(LOG_TAG, "logEvent('Video Interactions', 'Article Video Played', '" + label + "')");
        if (mTracker == null) {
            return;
        }
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory("Video Interactions");
        // With autoPlay true the action reads "Article Video Played + With Autoplay", otherwise
        // just "Article Video Played".
        eventBuilder.setAction("Article Video Played" + (autoPlay ? " + With Autoplay" : ""));
        eventBuilder.setLabel(label);
        eventBuilder
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());

        if (category != null) {
            eventBuilder.setCustomDimension(CATEGORY, category);
        }
        if (url != null) {
            eventBuilder.setCustomDimension(STORY_URL, url);
        }
        if (title != null) {
            eventBuilder.setCustomDimension(CONTENT_TITLE, title);
        }
        if (uuid != null) {
            eventBuilder.setCustomDimension(CONTENT_GUID, uuid);
        }
        Map<String, String> hitParams = eventBuilder.build();
        send(hitParams);
    }

    public static void logSocialEvent(String network, String action, String url, String searchTerm) {
        Log.i(LOG_TAG, "logEvent('" + network + "', '" + action + "')");
        if (mTracker == null) {
            return;
        }
        HitBuilders.SocialBuilder socialBuilder = new HitBuilders.SocialBuilder();
        // Every social hit uses the fixed action "Share"; the caller's action goes into the target
        // field and the url into the CATEGORY dimension.
        socialBuilder
                .setNetwork(network)
                .setAction("Share")
                .setTarget(action)
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        if (url != null) {
            socialBuilder.setCustomDimension(CATEGORY, url);
        }
        if (searchTerm != null) {
            socialBuilder.setCustomDimension(SEARCH_TERM, searchTerm);
        }
        Map<String, String> hitParams = socialBuilder.build();
        send(hitParams);
    }

    public static String getClientId() {
        String cid = null;
        if (mTracker != null) {
            // "&cid" is the tracker's client id field; the result is null when tracking never
            // started.
            cid = mTracker.get("&cid");
        }
        return cid;
    }

    /**
     * Set only by initCustomDimensions.
     */
    private static int CATEGORY;
    private static int STORY_URL;
    private static int SEARCH_TERM;
    /**
     * Fixed custom dimension slots shared by all hit types that set them.
     */
    private static final int LOGGED_IN = 2;
    private static final int SUBSCRIBER_STATUS = 3;
    private static final int PLATFORM = 10;
    private static final int CONTENT_TITLE = 11;
    private static final int CONTENT_GUID = 12;

    /**
     * Main tracker; null until startTracking succeeds, and its presence gates every log method.
     * mTracker2 is the optional rollup.
     */
    private static Tracker mTracker;
    private static Tracker mTracker2;
}
