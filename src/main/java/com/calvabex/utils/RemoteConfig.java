/*
 * Sets up Firebase Remote Config and reads typed values from it. init sets a minimum fetch
 * interval and starts a fetch-and-activate in the background. The getters read the shared instance
 * and may return defaults or the last activated values until that fetch finishes. Each getter
 * catches exceptions and returns false, null or 0.
 */
package com.calvabex.utils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfig {
    public static void init() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // 3600 seconds means fetchAndActivate goes to the backend at most once an hour; calls
        // within that hour use cached values.
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build());
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            try {
                // The result is true when this call activated newly fetched values and false when
                // they were already active.
                if (task.isSuccessful()) {
                    Utils.log("RemoteConfig fetchAndActivate().onComplete(): " + task.getResult().booleanValue());
                } else {
                    Utils.log("RemoteConfig fetchAndActivate() failed.");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    public static boolean getBoolean(String paramName) {
        try {
            return FirebaseRemoteConfig.getInstance().getBoolean(paramName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static String getString(String paramName) {
        try {
            return FirebaseRemoteConfig.getInstance().getString(paramName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static long getLong(String paramName) {
        try {
            return FirebaseRemoteConfig.getInstance().getLong(paramName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * The long is cast to int, which keeps only the low 32 bits, so 4294967297 becomes 1.
     */
    public static int getPubId() {
        return (int) RemoteConfig.getLong("PubId");
    }

    public static int getGroupId() {
        return (int) RemoteConfig.getLong("GroupId");
    }

    public static String getBaseUrl() {
        return RemoteConfig.getString("BaseUrl");
    }

    public static boolean showAnimatedSplash() {
        return RemoteConfig.getBoolean("AnimateSplash");
    }

    public static boolean useCustomISay() {
        return RemoteConfig.getBoolean("UseCustomISay");
    }
}
