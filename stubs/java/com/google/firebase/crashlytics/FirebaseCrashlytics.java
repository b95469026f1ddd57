// Stand-in for Firebase Crashlytics: the served firebase-crashlytics (18.4.3 and newer) needs a
// newer firebase-common than firebase-messaging 20.1.5, so it cannot run beside it. This one
// records the user id, custom keys and log lines it is given in the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        Log.i("Crashlytics", "user id " + userId);
    }

    public void setCustomKey(String key, String value) {
        Log.i("Crashlytics", key + " = " + value);
    }

    public void log(String message) {
        Log.i("Crashlytics", message);
    }
}
