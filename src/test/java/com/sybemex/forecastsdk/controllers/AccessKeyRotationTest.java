/*
 * Starts the SDK against the local alerts server through SdkTestSupport, revokes the access key
 * the client holds, and checks that the next alerts request still succeeds. It also checks that
 * the new key persists across a simulated restart.
 */
package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import com.sybemex.forecastsdk.SdkTestSupport;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.AlertsApiServer;

/** The alerts client's key handling: a revoked access key is replaced and the subscriber moved to the new one. */
@RunWith(RobolectricTestRunner.class)
public class AccessKeyRotationTest {

    /**
     * sharedAccessKey is private, so it is read by reflection from the current ServerApi
     * singleton.
     */
    private static String accessKey() throws Exception {
        Field key = ServerApi.class.getDeclaredField("sharedAccessKey");
        key.setAccessible(true);
        return (String) key.get(ServerApi.getInstance());
    }

    @Test
    public void revokedKeyIsRotatedAndTheRequestRetriedForTheSameSubscriber() throws Exception {
        AlertsApiServer server = SdkTestSupport.startUp();
        String oldKey = accessKey();
        String subscriber = ServerApi.getInstance().getSubscriptionId();
        server.revokeAccessKey(oldKey);

        // outcome stays null until a callback runs. A failure stores the throwable's text, so the
        // assertion message shows it.
        final String[] outcome = {null};
        BSAlertStorageManager.getInstance().retrieveAlerts(new CompletionHandler() {
            public void onSuccess() { outcome[0] = "ok"; }
            public void onFailure(Throwable t) { outcome[0] = String.valueOf(t); }
        });
        // await pumps the main looper for up to 20 s and then fails with a timeout.
        SdkTestSupport.await("notices", () -> outcome[0] != null);

        assertEquals("ok", outcome[0]);
        assertNotEquals(oldKey, accessKey());
        // Rotating the key must keep the same subscription id rather than create a new subscriber.
        assertEquals(subscriber, ServerApi.getInstance().getSubscriptionId());
        String newKey = accessKey();
        // initializeLikeApp nulls the SDK singletons, so the next getInstance builds a fresh
        // ServerApi. load then has to find the rotated key in saved state.
        SdkTestSupport.initializeLikeApp();
        ServerApi.getInstance().load();
        assertEquals(newKey, accessKey());
        assertTrue(ServerApi.getInstance().isAlertsActive());
    }
}
