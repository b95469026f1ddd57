package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.sybemex.forecastsdk.SdkTestSupport;
import com.sybemex.forecastsdk.models.BSWeatherAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * W8: background location updates: the device location registered from a fix, and after the process is gone the
 * LocationUpdateTimer alarm restarts tracking with the saved registration, so the next fix moves it on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationTest {

    private static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static boolean hasTornadoNotice() {
        for (BSWeatherAlert alert : BSAlertStorageManager.getInstance().getAlerts()) {
            if ("TOR".equals(alert.getCode()) && alert.getLocationsListString().contains("My Location")) return true;
        }
        return false;
    }

    @Test
    public void alarmAfterRestartResumesTrackingAndTheNextFixMovesTheRegisteredDevice() throws Exception {
        SdkTestSupport.startUp();
        Application app = SdkTestSupport.app();
        // The app goes to the background before the device is registered: its lifecycle listener stops tracking;
        // back in the foreground it resumes.
        SdkTestSupport.activity.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        SdkTestSupport.await("background", () -> GPSManager.getInstance().getLocationStatus() == GPSManager.GPSStatusType.NOT_ACTIVE);
        SdkTestSupport.activity.restart().resume();
        SdkTestSupport.await("foreground", () -> GPSManager.getInstance().getLocationStatus() == GPSManager.GPSStatusType.ACTIVE);
        // Fixes arrive from the fused location provider, a device service.
        GPSManager.getInstance().onLocationChanged(fix(36.16, -86.78));
        SdkTestSupport.await("device registration", () -> BSDeviceManager.getInstance().getRegisteredDeviceLocation() != null);
        String subscriber = ServerApi.getInstance().getSubscriptionId();
        // named by the host's geocoder from the fix's coordinates
        SdkTestSupport.await("device name", () -> "Nashville, TN".equals(BSDeviceManager.getInstance().getRegisteredDeviceLocation().getActualName()));

        // the registration is stored once its subscriptions are fetched; then the process ends
        SdkTestSupport.await("stored registration", () -> !app.getSharedPreferences("BaronDeviceLocation", Context.MODE_PRIVATE)
                .getString("location", "XXXXX").contains("XXXXX"));
        SdkTestSupport.initializeLikeApp();
        assertEquals(GPSManager.GPSStatusType.NOT_ACTIVE, GPSManager.getInstance().getLocationStatus());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        SdkTestSupport.await("tracking", () -> GPSManager.getInstance().getLocationStatus() == GPSManager.GPSStatusType.ACTIVE);
        assertEquals(subscriber, ServerApi.getInstance().getSubscriptionId());

        GPSManager.getInstance().onLocationChanged(fix(34.73, -86.59));
        // The move reaches the server in the background: the moved device's notices show once it has.
        for (long end = System.currentTimeMillis() + 20000; !hasTornadoNotice() && System.currentTimeMillis() < end; ) {
            SdkTestSupport.retrieveAlerts();
        }
        assertTrue(hasTornadoNotice());
        assertTrue(BSDeviceManager.getInstance().getRegisteredDeviceLocation().getLatitude() < 35);
    }
}
