package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StartDriver;
import com.calvabex.audio.InProcessMediaSessions;
import com.sybemex.forecastsdk.SdkTestSupport;
import com.sybemex.forecastsdk.models.BSWeatherAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

/**
 * Background location updates, from the program's start: tracking stops while the app is left and resumes when it
 * is opened again; the device location registered from a fix, and after the process is gone the
 * LocationUpdateTimer alarm restarts tracking with the saved registration, so the next fix moves it on the server;
 * close fixes move it again once they add up to 500 m.
 */
@RunWith(RobolectricTestRunner.class)
// the start binds the app's media browser service: the media-session shadows that the start's tests run with
@Config(shadows = {InProcessMediaSessions.Session.class, InProcessMediaSessions.Controller.class, InProcessMediaSessions.Controls.class})
public class BackgroundLocationTest {

    private static Location fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static boolean hasNotice(String code) {
        for (BSWeatherAlert alert : BSAlertStorageManager.getInstance().getAlerts()) {
            if (code.equals(alert.getCode()) && alert.getLocationsListString().contains("My Location")) return true;
        }
        return false;
    }

    /** Waits until the device's notices of the code show, as the server has moved it into the notice's area. */
    private static boolean awaitNotice(String code) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !hasNotice(code) && System.currentTimeMillis() < end; ) {
            SdkTestSupport.retrieveAlerts();
        }
        return hasNotice(code);
    }

    @Test
    public void alarmAfterRestartResumesTrackingAndTheNextFixMovesTheRegisteredDevice() throws Exception {
        Application app = SdkTestSupport.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        StartDriver driver = new StartDriver(new File("target/background-location-tests"), "stubs/data/content/remote-config.json");
        driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000);
        driver.until(() -> GPSManager.getInstance().getLocationStatus() == GPSManager.GPSStatusType.ACTIVE);
        // The user leaves the app by Back before the device is registered: its lifecycle listener stops tracking;
        // opened again, it resumes.
        driver.current().onBackPressed();
        driver.until(() -> GPSManager.getInstance().getLocationStatus() == GPSManager.GPSStatusType.NOT_ACTIVE);
        assertEquals(GPSManager.GPSStatusType.NOT_ACTIVE, GPSManager.getInstance().getLocationStatus());
        driver.run(StartDriver.launcherIntent(), SectionFrontActivity.class, 40000);
        driver.until(() -> GPSManager.getInstance().getLocationStatus() == GPSManager.GPSStatusType.ACTIVE);
        assertEquals(GPSManager.GPSStatusType.ACTIVE, GPSManager.getInstance().getLocationStatus());
        // Fixes arrive from the fused location provider, a device service.
        GPSManager.getInstance().onLocationChanged(fix(36.16, -86.78));
        SdkTestSupport.await("device registration", () -> BSDeviceManager.getInstance().getRegisteredDeviceLocation() != null);
        String subscriber = ServerApi.getInstance().getSubscriptionId();
        // named by the host's geocoder from the fix's coordinates
        SdkTestSupport.await("device name", () -> "Nashville, TN".equals(BSDeviceManager.getInstance().getRegisteredDeviceLocation().getActualName()));

        // the registration is stored once its subscriptions are fetched; then the process ends
        SdkTestSupport.await("stored registration", () -> !app.getSharedPreferences("BaronDeviceLocation", Context.MODE_PRIVATE)
                .getString("location", "XXXXX").contains("XXXXX"));
        driver.finishAll();
        SdkTestSupport.initializeLikeApp();
        assertEquals(GPSManager.GPSStatusType.NOT_ACTIVE, GPSManager.getInstance().getLocationStatus());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        SdkTestSupport.await("tracking", () -> GPSManager.getInstance().getLocationStatus() == GPSManager.GPSStatusType.ACTIVE);
        assertEquals(subscriber, ServerApi.getInstance().getSubscriptionId());

        GPSManager.getInstance().onLocationChanged(fix(34.9535, -86.59));
        // The move reaches the server in the background: the moved device's notices show once it has.
        assertTrue(awaitNotice("SVR"));
        assertTrue(BSDeviceManager.getInstance().getRegisteredDeviceLocation().getLatitude() < 35);
        // Driving on south, fixes come every few seconds about 111 m apart; 555 m on, inside the tornado warning's
        // area, the server has the device again.
        for (int i = 1; i <= 5; i++) {
            GPSManager.getInstance().onLocationChanged(fix(34.9535 - i * 0.001, -86.59));
        }
        assertTrue(awaitNotice("TOR"));
    }
}
