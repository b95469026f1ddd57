package com.calvabex.utils;

import android.content.Context;

import com.calvabex.activity.MFFragmentActivity;

/**
 * Events MFApp hands on to the weather SDK glue (BaronApp): SDK start-up, permission results and
 * the launches of the SDK's forecast, alerts and map screens.
 */
public interface SybeMexSdkEventListener {
    boolean onInitialize();
    void onBeginStartup(MFFragmentActivity activity);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void onPause();
    void onLaunchForecastActivity(Context packageContext, String adKey);
    void onLaunchAlertsActivity(Context packageContext);
    void onLaunchMapActivity(Context packageContext, String adKey);
}
