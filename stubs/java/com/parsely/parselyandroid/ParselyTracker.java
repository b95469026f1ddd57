// Stand-in for the Parse.ly tracker (not served): queues the page views it is given and records
// them in the log when the queue is flushed. Only the members the app calls.
package com.parsely.parselyandroid;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParselyTracker {

    private static ParselyTracker sInstance;
    private final String apiKey;
    private final List<String> eventQueue = new ArrayList<>();

    private ParselyTracker(String apiKey) {
        this.apiKey = apiKey;
    }

    public static ParselyTracker sharedInstance(String apiKey, Context context) {
        if (sInstance == null) sInstance = new ParselyTracker(apiKey);
        return sInstance;
    }

    public static ParselyTracker sharedInstance() {
        return sInstance;
    }

    public synchronized void trackPageview(String url, String urlRef, ParselyMetadata urlMetadata, Map<String, Object> extraData) {
        eventQueue.add("pageview " + url + (urlRef != null ? " from " + urlRef : ""));
    }

    public synchronized void flushEventQueue() {
        for (String event : eventQueue) Log.i("Parsely", apiKey + ": " + event);
        eventQueue.clear();
    }
}
