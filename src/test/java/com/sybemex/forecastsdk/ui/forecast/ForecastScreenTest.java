package com.sybemex.forecastsdk.ui.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.app.AlertDialog;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.SdkTestSupport;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** W2: the forecast screen as BaronApp.onLaunchForecastActivity opens it: a location's page, units dialog, share. */
@RunWith(RobolectricTestRunner.class)
public class ForecastScreenTest {

    @Test
    public void locationPageShowsConditionsAndDailyForecastThenMetricUnitsAndShare() throws Exception {
        SdkTestSupport.startUp();
        // Added as the add-location screen adds a new location: stored, then its weather fetched.
        SdkTestSupport.addFavourite(41.88, -87.63, "Chicago").refreshWeatherData();
        Application app = SdkTestSupport.app();
        SdkTestSupport.app().baronSdkLaunchForecastActivity(app, "ca-app-pub-3940256099942544/6300978111");
        assertEquals(4, BaronForecast.forecastAdKeys.size());
        BSForecastActivity activity = Robolectric.buildActivity(BSForecastActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        TextView temperature = activity.findViewById(R.id.tv_currentbasicTemp);
        LinearLayout days = activity.findViewById(R.id.lv_forecast);
        SdkTestSupport.await("conditions and forecast", () -> temperature.getText().toString().endsWith("\u00ba") && days.getChildCount() >= 7);
        assertEquals("Chicago", ((TextView) activity.findViewById(R.id.tv_locNickName)).getText().toString());
        ImageView background = activity.findViewById(R.id.iv_forecastLocationBG);
        SdkTestSupport.await("background image", () -> background.getDrawable() != null);
        String standard = temperature.getText().toString();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_units));
        ShadowLooper.idleMainLooper();
        AlertDialog units = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(units.getListView()).performItemClick(0);
        assertEquals(BaronForecast.BSForecastUnits.Metric, BaronForecast.getInstance().getUnits());
        assertEquals(SDKConfiguration.Measurement.Metric, SDKConfiguration.measurementSystem);
        SdkTestSupport.await("metric temperature", () -> !temperature.getText().toString().equals(standard));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Today's Forecast for Chicago"));
        SdkTestSupport.initializeLikeApp();
        assertEquals(SDKConfiguration.Measurement.Metric, SDKConfiguration.measurementSystem);
    }
}
