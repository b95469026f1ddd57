// Stand-in for Firebase Remote Config (firebase-config is not served). It fetches its values from
// a local JSON object of key/value pairs named by the system property
// "firebase.remoteconfig.source" (a file path or a URL); fetchAndActivate() reads the source,
// at most once per minimum fetch interval, and makes its values the active ones. Keys that are
// not set read as "", false and 0.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {

    public static final String SOURCE_PROPERTY = "firebase.remoteconfig.source";

    private static FirebaseRemoteConfig sInstance;
    private final Map<String, String> activeValues = new HashMap<>();
    private long minimumFetchIntervalMillis = 12 * 3600 * 1000L;
    private long lastFetchMillis;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) sInstance = new FirebaseRemoteConfig();
        return sInstance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalMillis = settings.minimumFetchIntervalInSeconds * 1000L;
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        String source = System.getProperty(SOURCE_PROPERTY);
        if (source == null || source.isEmpty()) {
            return Tasks.forException(new IllegalStateException("no remote config source: set -D" + SOURCE_PROPERTY));
        }
        long now = System.currentTimeMillis();
        if (lastFetchMillis != 0 && now - lastFetchMillis < minimumFetchIntervalMillis) {
            return Tasks.forResult(false);
        }
        try {
            JSONObject json = new JSONObject(read(source));
            Map<String, String> fetched = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, json.get(key).toString());
            }
            lastFetchMillis = now;
            boolean changed = !fetched.equals(activeValues);
            activeValues.clear();
            activeValues.putAll(fetched);
            return Tasks.forResult(changed);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static String read(String source) throws Exception {
        File file = new File(source);
        try (InputStream in = file.exists() ? new FileInputStream(file) : new URL(source).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    public synchronized String getString(String key) {
        String value = activeValues.get(key);
        return value != null ? value : "";
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        // This accepts 1, true, yes and on, the last three in any case, but the Firebase SDK also
        // reads t and y as true, so those two read as false here.
        return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
