/*
 * Wraps Firebase Analytics for user properties, screen views and custom events. Most calls fetch
 * the Firebase instance from MFApp.getContext(), while logScreenView uses the given activity.
 * Richer events are built with EventBuilder, which collects string and long parameters in a Bundle
 * and yields an Event that logEvent(Event) sends. Param maps app-level meanings onto Firebase
 * parameter names, several of them sharing one name.
 */
package com.calvabex.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvabex.utils.MFApp;

public class FBAnalytics {

    public static void setUserProperty(String name, String value) {
        FirebaseAnalytics fb = FirebaseAnalytics.getInstance(MFApp.getContext());
        fb.setUserProperty(name, value);
    }

    /**
     * Boolean properties are stored as "Y" or "N" because Firebase user properties are strings;
     * setLoggedInProperty follows the same rule.
     */
    public static void setPushEnabledProperty(boolean pushEnabled) {
        FirebaseAnalytics fb = FirebaseAnalytics.getInstance(MFApp.getContext());
        fb.setUserProperty("PushEnabled", pushEnabled ? "Y" : "N");
    }

    public static void setLoggedInProperty(boolean isLoggedIn) {
        FirebaseAnalytics fb = FirebaseAnalytics.getInstance(MFApp.getContext());
        fb.setUserProperty("LoggedIn", isLoggedIn ? "Y" : "N");
    }

    public static void setSubscriberStatusProperty(int subscriberStatus) {
        FirebaseAnalytics fb = FirebaseAnalytics.getInstance(MFApp.getContext());
        // Concatenating with an empty string gives the decimal text, e.g. 2 becomes "2".
        fb.setUserProperty("SubscriberStatus", "" + subscriberStatus);
    }

    public static void setVideoAutoPlayProperty(String value) {
        FirebaseAnalytics fb = FirebaseAnalytics.getInstance(MFApp.getContext());
        fb.setUserProperty("VideoAutoPlayEnabled", value);
    }

    public static void logScreenView(Activity activity, String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        // getLocalClassName gives the class name relative to the app package, so screen_class
        // holds the short name.
        bundle.putString("screen_class", activity.getLocalClassName());

        FirebaseAnalytics fb = FirebaseAnalytics.getInstance(activity);
        fb.logEvent("screen_view", bundle);
    }

    public static void logEvent(String eventName) {
        FirebaseAnalytics fb = FirebaseAnalytics.getInstance(MFApp.getContext());
        // A null Bundle sends the event with no parameters.
        fb.logEvent(eventName, null);
    }

    public static void logEvent(Event event) {
        // An empty name is only logged; the event is still passed to Firebase below.
        if (TextUtils.isEmpty(event.eventName)) {
            Log.e("FBAnalytics", "ERR: Empty event name in logEvent()");
        }
        FirebaseAnalytics fb = FirebaseAnalytics.getInstance(MFApp.getContext());
        fb.logEvent(event.eventName, event.params);
    }

    /**
     * Collects an event name and parameters; each add returns the builder so calls can be chained
     * before build.
     */
    public static class EventBuilder {

        /**
         * Longer string values keep only their last 100 characters.
         */
        private static final int MAX_STRLEN = 100;

        private String eventName;
        private Bundle params;

        public EventBuilder() {
            params = new Bundle();
        }

        public EventBuilder(String eventName) {
            this.eventName = eventName;
            params = new Bundle();
        }

        public EventBuilder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public EventBuilder add(Param key, String value) {
            // Null or empty values are skipped, so the key is left out of the Bundle rather than
            // sent blank.
            if (!TextUtils.isEmpty(value)) {
                String strVal = value;
                if (strVal.length() > MAX_STRLEN) {
                    // Keeps the tail: a 130-character value gives substring(30), characters 30 to
                    // 129, exactly 100.
                    strVal = strVal.substring(strVal.length() - MAX_STRLEN);
                }
                // putString replaces an earlier value under the same key, and several Param
                // constants share one name (e.g. ARTICLE_TITLE and SETTINGS_ITEM), so the last add
                // wins.
                params.putString(key.paramName, strVal);
            }
            return this;
        }

        /**
         * Same trimming and skipping as the Param overload, but with a raw key for names not
         * covered by Param.
         */
        public EventBuilder add(String key, String value) {
            if (!TextUtils.isEmpty(value)) {
                String strVal = value;
                if (strVal.length() > MAX_STRLEN) {
                    strVal = strVal.substring(strVal.length() - MAX_STRLEN);
                }
                params.putString(key, strVal);
            }
            return this;
        }

        public EventBuilder add(Param key, long value) {
            // Long values are neither skipped nor trimmed.
            params.putLong(key.paramName, value);
            return this;
        }

        public Event build() {
            // The Event holds this builder's Bundle itself, so adds made after build also change
            // the built event.
            return new Event(eventName, params);
        }
    }

    /**
     * Name constants for events, plus the name and Bundle that logEvent(Event) sends; the fields
     * are private but readable there because the class is nested.
     */
    public static class Event {

        public static final String LAUNCHER_WEATHER_WIDGET = "AndroidLauncherWeatherWidget";
        public static final String ALERT_BAR_ITEM_TAPPED = "AlertBarItemTapped";
        public static final String AD_TAPPED = "AdTapped";
        public static final String APP_LAUNCH_DEEP_LINK = "AppLaunchDeepLink";
        public static final String APP_LAUNCH_USER = "AppLaunchUser";
        public static final String APP_LAUNCH_PUSH = "AppLaunchPush";
        public static final String CHROMECAST = "Chromecast";
        public static final String NOTIFICATION_TOPIC_OPT_IN = "NotificationTopicOptIn";
        public static final String NOTIFICATION_TOPIC_OPT_OUT = "NotificationTopicOptOut";
        public static final String SETTINGS = "Settings";
        public static final String WEATHER_WIDGET_TAPPED = "WeatherWidgetTapped";
        public static final String CONTENT_SHARED = "ContentShared";
        public static final String ARTICLE_LINK_TAPPED = "ArticleLinkTapped";
        public static final String ARTICLE_FONT_SIZE_CHANGED = "ArticleFontSizeChanged";
        public static final String ARTICLE_COMMENTS_VIEWED = "ArticleCommentsViewed";
        public static final String SECTION_VIEWED = "SectionViewed";
        public static final String ARTICLE_LIST_TAPPED = "ArticleListTapped";
        public static final String ARTICLE_VIEWED = "ArticleViewed";
        public static final String ARTICLE_SAVED = "ArticleSaved";
        public static final String ARTICLE_UNSAVED = "ArticleUnsaved";
        public static final String MY_HOME = "MyHome";
        public static final String SEARCH_CONTENT = "SearchContent";
        public static final String NOTIFICATION_RECEIVED = "NotificationReceived";
        public static final String VIDEO_PLAYED = "VideoPlayed";
        public static final String AUDIO_PLAYED = "AudioPlayed";
        public static final String CCPA = "CCPA";
        public static final String IAP_RESTORE = "IAP_Restore";
        public static final String IAP_PURCHASE = "IAP_Purchase";
        public static final String IAP_BUY = "IAP_Buy";
        public static final String IAP_SUBSCRIBE = "IAP_Subscribe";
        public static final String MY_HOME_SECTION_ADDED = "MyHomeSectionAdded";
        public static final String ARTICLE_LOGIN_BUTTON_CLICKED = "ArticleLoginButtonClicked";
        public static final String AUTO_PLAY_OPT_IN = "AutoPlayOptIn";
        public static final String OFFLINE_DOWNLOAD = "OfflineDownload";
        public static final String PHOTO_MEDIA_VIEWED = "PhotoMediaViewed";

        private String eventName;
        private Bundle params;

        private Event(String eventName) {
            this.eventName = eventName;
        }

        private Event(String eventName, Bundle params) {
            this.eventName = eventName;
            this.params = params;
        }
    }

    /**
     * Extends Firebase's Param class so its constants such as ITEM_ID and ITEM_NAME can be used
     * unqualified; the private constructor limits instances to the constants below.
     */
    public static class Param extends com.google.firebase.analytics.FirebaseAnalytics.Param {

        public static final Param CONTENT_URL = new Param(ITEM_ID);
        /**
         * SOURCE_ARTICLE_URL, ARTICLE_COMMENTS_URL, ARTICLE_NAV_URL and AD_PROVIDER all write the
         * "source" key, so one event's Bundle can hold only one of them.
         */
        public static final Param SOURCE_ARTICLE_URL = new Param("source");
        public static final Param ARTICLE_COMMENTS_URL = new Param("source");
        public static final Param ARTICLE_NAV_URL = new Param("source");
        public static final Param SECTION_NAME = new Param(ITEM_CATEGORY);
        public static final Param ARTICLE_TITLE = new Param(ITEM_NAME);
        public static final Param PHOTO_GALLERY_TITLE = new Param(ITEM_NAME);
        public static final Param SETTINGS_ITEM = new Param(ITEM_NAME);
        public static final Param OFFLINE_DOWNLOAD_OPTION = new Param(ITEM_NAME);
        public static final Param AD_TYPE = new Param(ITEM_NAME);
        public static final Param AD_PROVIDER = new Param("source");
        public static final Param IAP_PRODUCT_CODE = new Param(ITEM_ID);
        public static final Param PUSH_TOPIC_NAME = new Param(ITEM_NAME);
        /**
         * SUCCESS and LEVEL are Firebase standard parameter names reused here for a result flag
         * and for video completion.
         */
        public static final Param RESULT = new Param(SUCCESS);
        public static final Param CHOICE = new Param("item_name");
        public static final Param VIDEO_TITLE = new Param(ITEM_NAME);
        public static final Param VIDEO_COMPLETION = new Param(LEVEL);
        public static final Param CCPA_ITEM = new Param(ITEM_NAME);
        public static final Param GEOFENCE_LOCATION_PERMISSION_TYPE = new Param(ITEM_NAME);
        public static final Param ALARM_TYPE = new Param(ITEM_NAME);

        /**
         * The Bundle key that EventBuilder.add writes under.
         */
        private String paramName;

        private Param(String paramName) {
            this.paramName = paramName;
        }
    }
}
