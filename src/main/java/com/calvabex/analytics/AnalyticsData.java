/*
 * Static key table; isSubscriber is true only when the subscriber key is present, whatever value
 * is stored under it.
 */
package com.calvabex.analytics;

import java.util.Hashtable;

public class AnalyticsData {
        private static Hashtable<String,Object> data = new Hashtable<String,Object>();

        private static final String SUBSCRIBER = "subscriber";

        public static boolean isSubscriber() {
            return data.containsKey(SUBSCRIBER);
        }

    }
