/*
 * Builds a plain-text ACTION_SEND intent whose subject names the location and whose body is the
 * location's generated forecast, then opens it through a chooser so the user picks the app.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.app.Activity;
import android.content.Intent;

import com.sybemex.forecastsdk.models.BSLocationModel;

/**
 * Shares a location's forecast as text through the share chooser.
 */
public class ShareUtils {

    public static void shareForecast(Activity activity, BSLocationModel location) {
        // A null activity ends the call silently, but location is never checked, so it must not be
        // null.
        if (activity == null) {
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Forecast for " + location.getActualName());
        shareIntent.putExtra(Intent.EXTRA_TEXT, location.generateEmailForecast());
        activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }
}
