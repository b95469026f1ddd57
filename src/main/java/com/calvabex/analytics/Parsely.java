/*
 * Wraps Parse.ly tracking, and every method does nothing unless the parselyApiKey string resource
 * is non-empty. startTracking creates the shared tracker with that key; stopTracking and
 * trackPageView reuse the instance it created, so startTracking must run first.
 */
package com.calvabex.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.parsely.parselyandroid.ParselyTracker;
import com.calvabex.mflib_common.R;

public class Parsely {

    public static void startTracking(Context context) {
        if (isParselyConfigured(context)) {
            ParselyTracker.sharedInstance(context.getString(R.string.parselyApiKey), context);
        }
    }

    public static void stopTracking(Context context) {
        if (isParselyConfigured(context)) {
            ParselyTracker.sharedInstance().flushEventQueue();
        }
    }

    public static void trackPageView(Context context, String url) {
        if (isParselyConfigured(context)) {
            ParselyTracker.sharedInstance().trackPageview(url, null, null, null);
        }
    }

    public static boolean isParselyConfigured(Context context) {
        return !TextUtils.isEmpty(context.getString(R.string.parselyApiKey));
    }
}
