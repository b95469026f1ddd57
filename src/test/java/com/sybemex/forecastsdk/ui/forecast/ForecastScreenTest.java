/*
 * Walks the forecast screen from launch. It starts with the no-locations message and gains the
 * device's page when a fix is fed to GPSManager. It gains a second page when a favourite is added
 * and its weather refreshed. On that page the test waits for a temperature, at least seven daily
 * rows, hourly data and a background image, and checks the hourly graph's spacing. It then
 * switches units to metric from the menu dialog and waits for the shown temperature to change.
 * Finally it checks the share text and that metric survives initialising again.
 */
package com.sybemex.forecastsdk.ui.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.SdkTestSupport;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.models.BSLocationModel;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The forecast screen as BaronApp.onLaunchForecastActivity opens it: a location's page, units dialog, share. */
@RunWith(RobolectricTestRunner.class)
public class ForecastScreenTest {

    @Test
    public void locationPageShowsConditionsAndDailyForecastThenMetricUnitsAndShare() throws Exception {
        SdkTestSupport.startUp();
        Application app = SdkTestSupport.app();
        SdkTestSupport.app().baronSdkLaunchForecastActivity(app, "ca-app-pub-3940256099942544/6300978111");
        assertEquals(4, BaronForecast.forecastAdKeys.size());
        BSForecastActivity activity = Robolectric.buildActivity(BSForecastActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // No location yet; the first fix (from the fused location provider, a device service) brings the device's page.
        ViewPager pager = activity.findViewById(R.id.forecast_viewpager);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_noLocationsMsg).getVisibility());
        Location fix = new Location("fused");
        fix.setLatitude(34.73);
        fix.setLongitude(-86.59);
        // The fix is handed straight to the manager's listener method, so no location provider has
        // to run.
        GPSManager.getInstance().onLocationChanged(fix);
        SdkTestSupport.await("device page", () -> pager.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_noLocationsMsg).getVisibility());

        // Added as the add-location screen adds a new location: stored, then its weather fetched; then swiped to.
        BSLocationModel chicago = SdkTestSupport.addFavourite(41.88, -87.63, "Chicago");
        chicago.refreshWeatherData();
        SdkTestSupport.await("Chicago page", () -> pager.getAdapter().getCount() == 2);
        // Swiping to the Chicago page, then idling the looper, makes the pager create and lay out
        // that page's fragment before it is read from the adapter's cache.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        View page = ((BSForecastFragment.ForecastPagerAdapter) pager.getAdapter()).getCachedFragmentByPosition(1).getView();
        TextView temperature = page.findViewById(R.id.tv_currentbasicTemp);
        LinearLayout days = page.findViewById(R.id.lv_forecast);
        SdkTestSupport.await("conditions and forecast", () -> temperature.getText().toString().endsWith("\u00ba") && days.getChildCount() >= 7);
        assertEquals("Chicago", ((TextView) page.findViewById(R.id.tv_locNickName)).getText().toString());
        // The hourly graph gives each hour at least the width of its icon (a quarter of its height), so labels do not overlap.
        View graph = page.findViewById(R.id.graphView);
        SdkTestSupport.await("hourly forecast", () -> !chicago.getHourlyForecasts().isEmpty());
        // Both divisions are integer. For example, a 960-pixel-wide graph with 24 hours gives 40
        // per hour, and a 160-pixel height gives 160 / 4 = 40, which just passes.
        assertTrue(graph.getWidth() / chicago.getHourlyForecasts().size() >= graph.getHeight() / 4);
        ImageView background = page.findViewById(R.id.iv_forecastLocationBG);
        SdkTestSupport.await("background image", () -> background.getDrawable() != null);
        // The text in standard units is kept so the wait below can detect the change to metric.
        String standard = temperature.getText().toString();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_units));
        ShadowLooper.idleMainLooper();
        AlertDialog units = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the dialog's list is the metric choice. Picking it must change both the SDK's
        // units and SDKConfiguration's measurement system.
        shadowOf(units.getListView()).performItemClick(0);
        assertEquals(BaronForecast.BSForecastUnits.Metric, BaronForecast.getInstance().getUnits());
        assertEquals(SDKConfiguration.Measurement.Metric, SDKConfiguration.measurementSystem);
        SdkTestSupport.await("metric temperature", () -> !temperature.getText().toString().equals(standard));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        // Share starts a chooser; the intent it wraps, in EXTRA_INTENT, carries the forecast text
        // with the page's nickname.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Today's Forecast for Chicago"));
        // Initialising again, as at the next launch, must not reset the measurement system back
        // from metric.
        SdkTestSupport.initializeLikeApp();
        assertEquals(SDKConfiguration.Measurement.Metric, SDKConfiguration.measurementSystem);
    }
}
