/*
 * Listens for shared preference changes and sends a broadcast only for the WHIZ_PUSH_ENABLED key.
 * The action is the app's package name plus that key, so receivers must register for that exact
 * string. The extra holds a boolean built from the stored integer.
 */
package com.calvabex.utils;

import android.content.Intent;
import android.content.SharedPreferences;

import com.calvabex.mflib_common.R;

/**
 * Broadcasts a change of the push notifications setting.
 */
public class PushNotificationSettingsChangedListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {

            // The check on key runs first so that a null key never reaches equals.
            if (key != null && key.equals("WHIZ_PUSH_ENABLED")) {
                int settingsValue = sharedPreferences.getInt(key, R.integer.pushNotConfigured);
                Intent broadcastIntent = new Intent(MFApp.getContext().getPackageName() + ".WHIZ_PUSH_ENABLED");
                broadcastIntent.putExtra("WHIZ_PUSH_ENABLED", settingsValue == R.integer.pushEnabled);
                MFApp.getContext().sendBroadcast(broadcastIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
