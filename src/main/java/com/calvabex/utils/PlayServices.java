/*
 * Wraps GoogleApiAvailability to check whether Google Play services is usable on this device and,
 * when it is not, to get readable text for the status code.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServices {

    public static boolean available(Context context) {
        return GoogleApiAvailability
                .getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static String errorString(Activity activity) {

        GoogleApiAvailability instance = GoogleApiAvailability
                .getInstance();
        int code = instance.isGooglePlayServicesAvailable(activity);
        // Any status other than SUCCESS counts as unavailable, including states the user could
        // resolve by updating.
        if (code != ConnectionResult.SUCCESS) {
            return instance.getErrorString(code);
        }

        // Null means no error, so callers must check for null before showing the text.
        return null;
    }

}
