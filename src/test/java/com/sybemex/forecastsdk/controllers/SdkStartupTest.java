/*
 * Runs the whole start-up through SdkTestSupport.startUp and checks what it leaves behind: a
 * subscription id, the host's push token, alerts active with six subscriptions, the shared access
 * key, GPS active and the location update alarm set. It then checks that alerts still read as
 * active after initialising again and loading ServerApi, as on a later launch.
 */
package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.calvabex.activity.DeviceHost;
import com.sybemex.forecastsdk.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's start-up as BaronApp runs it (initialize from the app's keys, then StartupManager and GPS). */
@RunWith(RobolectricTestRunner.class)
public class SdkStartupTest {

    @Test
    public void startupProvisionsKeysRegistersAndActivatesAlertsAndStartsGps() throws Exception {
        SdkTestSupport.startUp();

        assertNotNull(ServerApi.getInstance().getSubscriptionId());
        // registered with the token that FCM's instance id gives the app
        assertEquals(DeviceHost.PUSH_TOKEN, ServerApi.getInstance().getDeviceToken());
        assertTrue(BaronForecast.getInstance().isBaronAlertsActive());
        assertEquals(6, BSAlertSubscriptionManager.getInstance().countSubscriptions());
        assertEquals("local-forecast-public-key", SDKConfiguration.getSharedAccessKey());
        assertEquals(GPSManager.GPSStatusType.ACTIVE, GPSManager.getInstance().getLocationStatus());
        assertTrue(LocationUpdateTimer.isAlarmSet(SdkTestSupport.app()));
        // After a second initialisation, load is called before isAlertsActive is read, so the flag
        // must survive that reload.
        SdkTestSupport.initializeLikeApp();
        ServerApi.getInstance().load();
        assertTrue(ServerApi.getInstance().isAlertsActive());
    }
}
