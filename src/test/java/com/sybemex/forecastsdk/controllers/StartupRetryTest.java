/*
 * Runs the start-up twice from the same activity against local stub servers. In the first run the
 * alerts server is started with its own app key and secret, and the start-up is expected to be
 * refused. That run must show a toast naming key provisioning and leave StartupManager incomplete.
 * In the second run, after startServers is called again, the start-up must complete and a
 * subscription id must exist, so a refused start-up can be begun again.
 */
package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvabex.activity.MFFragmentActivity;
import com.sybemex.forecastsdk.SdkTestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.servers.AlertsApiServer;

/** A start-up whose alerts registration is refused reports it and stops; the next start-up resumes and completes. */
@RunWith(RobolectricTestRunner.class)
public class StartupRetryTest {

    @Test
    public void refusedRegistrationShowsItsErrorAndALaterStartupCompletes() throws Exception {
        SdkTestSupport.startServers(SdkTestSupport.app());
        // The alerts server is started after the shared servers, with this key and secret; the
        // assertions below expect the registration to be refused under them.
        AlertsApiServer.start(new File("stubs/data/alerts"), "local-app-key", "another-shared-secret");
        SdkTestSupport.initializeLikeApp();
        MFFragmentActivity activity = Robolectric.buildActivity(MFFragmentActivity.class).setup().get();
        SdkTestSupport.app().baronSdkBeginStartup(activity);
        // Waits for any toast to appear, then checks that it is the provisioning refusal.
        SdkTestSupport.await("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Provision Keys"));
        assertFalse(StartupManager.getInstance().isStartupComplete());

        // The servers are started again before the second attempt. The same activity is reused, so
        // the retry needs no new screen.
        SdkTestSupport.startServers(SdkTestSupport.app());
        SdkTestSupport.app().baronSdkBeginStartup(activity);
        SdkTestSupport.await("start-up", () -> StartupManager.getInstance().isStartupComplete());
        assertNotNull(ServerApi.getInstance().getSubscriptionId());
    }
}
