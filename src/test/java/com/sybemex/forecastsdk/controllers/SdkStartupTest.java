package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.sybemex.forecastsdk.SdkTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** W1: the SDK's start-up as BaronApp runs it (initialize from the app's keys, then StartupManager and GPS). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkStartupTest {

    @Test
    public void startupProvisionsKeysRegistersAndActivatesAlertsAndStartsGps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkTestSupport.startServers(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SdkTestSupport.initializeLikeApp(app);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<String> steps = new ArrayList<>();

        StartupManager.getInstance().delegate = new StartupManagerDelegate() {
            public void initComplete() { steps.add("init"); }
            public void loadComplete() { steps.add("load"); }
            public void checkInternetComplete() { steps.add("internet"); }
            public void weatherFetchComplete() { steps.add("weather"); }
            public void noInternetFound() { steps.add("no internet"); }
            public void startupComplete() { steps.add("complete"); }
            public void fmComplete() { steps.add("fm"); }
            public void registerComplete() { steps.add("register"); }
            public void enableAlertsComplete() { steps.add("enable"); }
            public void fetchSubscriptionsComplete() { steps.add("subscriptions"); }
            public void mergeLocationsComplete() { steps.add("merge"); }
            public void gpsStartComplete() { }
            public void gpsQueryComplete() { }
            public void updateSubscriptionsComplete() { }
        };
        StartupManager.getInstance().beginStartup(activity);
        GPSManager.getInstance().startRequestedLocationUpdates(true);
        SdkTestSupport.await("start-up", () -> steps.contains("complete"));

        assertTrue(StartupManager.getInstance().isStartupComplete());
        assertEquals(1, steps.stream().filter("subscriptions"::equals).count());
        assertEquals(1, steps.stream().filter("merge"::equals).count());
        assertNotNull(ServerApi.getInstance().getSubscriptionId());
        assertTrue(BaronForecast.getInstance().isBaronAlertsActive());
        assertEquals(6, BSAlertSubscriptionManager.getInstance().countSubscriptions());
        assertEquals("local-forecast-public-key", SDKConfiguration.getSharedAccessKey());
        assertEquals(GPSManager.GPSStatusType.ACTIVE, GPSManager.getInstance().getLocationStatus());
        assertTrue(LocationUpdateTimer.isAlarmSet(app));
    }
}
