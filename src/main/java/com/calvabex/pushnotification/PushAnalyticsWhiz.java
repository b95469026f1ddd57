/*
 * Each call starts its own thread, and a log line is its only result, so callers get nothing back.
 * A null or empty url is skipped before any thread starts.
 */
package com.calvabex.pushnotification;

import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the push analytics pings (a GET of the push's receivedUrl / openedUrl) off the main thread.
 */
public class PushAnalyticsWhiz {

    public static void logPushAnalytics(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Both limits stop a stalled ping after 8 seconds for connect and for read, so the
                // thread always ends.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                // getResponseCode is what sends the request; the body is never read.
                Log.d("PushAnalyticsWhiz", "push analytics " + url + " -> " + connection.getResponseCode());
            } catch (Exception e) {
                Log.w("PushAnalyticsWhiz", "push analytics failed for " + url + ": " + e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }
}
