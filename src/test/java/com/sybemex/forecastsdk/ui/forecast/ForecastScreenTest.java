package com.sybemex.forecastsdk.ui.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.app.AlertDialog;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.SdkTestSupport;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSAdInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** W2: the forecast screen as BaronApp.onLaunchForecastActivity opens it: a location's page, units dialog, share. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ForecastScreenTest {

    @Test
    public void locationPageShowsConditionsAndDailyForecastThenMetricUnitsAndShare() throws Exception {
        SdkTestSupport.startUp();
        // Added as the add-location screen adds a new location: stored, then its weather fetched.
        BSFavLocManager.getInstance().addLocation(41.88, -87.63, null, "Chicago").refreshWeatherData();
        Application app = RuntimeEnvironment.getApplication();
        BSAdInfo banner = new BSAdInfo("ca-app-pub-3940256099942544/6300978111", "banner");
        BaronForecast.forecastAdKeys = new ArrayList<>(Arrays.asList(banner, banner, banner, banner));
        Intent intent = new Intent(app, BSForecastActivity.class).putExtra("moduleType", BSForecastActivity.AllowedModuleType.BOTH)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        BSForecastActivity activity = Robolectric.buildActivity(BSForecastActivity.class, intent).setup().get();

        TextView temperature = activity.findViewById(R.id.tv_currentbasicTemp);
        LinearLayout days = activity.findViewById(R.id.lv_forecast);
        SdkTestSupport.await("conditions and forecast", () -> temperature.getText().toString().endsWith("\u00ba") && days.getChildCount() >= 7);
        assertEquals("Chicago", ((TextView) activity.findViewById(R.id.tv_locNickName)).getText().toString());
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
        assertNotEquals(0, days.getChildCount());
    }
}
