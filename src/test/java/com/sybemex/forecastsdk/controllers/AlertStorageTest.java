/*
 * Starts the SDK, registers one favourite with the alerts server, and lets the inbox activity pull
 * its notices into BSAlertStorageManager. It checks the stored copies through a new
 * BSAlertStorageManager instance, which has to read them back from storage rather than reuse the
 * singleton's list. It then turns on the seven-day delete option and checks that the removal holds
 * after another refresh from the server.
 */
package com.sybemex.forecastsdk.controllers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.SdkTestSupport;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherAlert;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxActivity;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Stored alerts: kept across a restart with their fields, and those issued over 7 days ago dropped once the inbox option is on. */
@RunWith(RobolectricTestRunner.class)
public class AlertStorageTest {

    @Test
    public void noticesAreStoredAcrossRestartAndOldOnesAutoDeleted() throws Exception {
        SdkTestSupport.startUp();
        BSLocationModel dallas = SdkTestSupport.addFavourite(32.78, -96.80, "Dallas");
        final boolean[] registered = {false};
        // A failed registration is ignored here and shows up as the await timing out.
        dallas.initOnServer(new CompletionHandler() {
            public void onSuccess() { registered[0] = true; }
            public void onFailure(Throwable t) { }
        });
        SdkTestSupport.await("registration", () -> registered[0]);
        // Opening the inbox starts the alerts download that the next await waits on.
        BSAlertsInboxActivity inbox = Robolectric.buildActivity(BSAlertsInboxActivity.class).setup().get();
        SdkTestSupport.await("notices", () -> BSAlertStorageManager.getInstance().getAlerts().size() == 2);

        // A separate instance, so the data must come from persisted storage, as it would after a
        // restart.
        List<BSWeatherAlert> stored = new BSAlertStorageManager().getAlerts();
        assertEquals(2, stored.size());
        // Storage order is not fixed, so the recent notice is picked by its bti of 3.
        BSWeatherAlert recent = stored.get(0).getBti() == 3f ? stored.get(0) : stored.get(1);
        assertEquals("FFW", recent.getCode());
        assertEquals("Flash flooding is ongoing along area creeks and low water crossings.", recent.getNoticeText());
        // Two days is 2 × 24 × 3600 × 1000 = 172800000 ms, checked within 2 minutes.
        assertEquals(2 * 24 * 3600 * 1000L, System.currentTimeMillis() - recent.getIssueDate().getTime(), 120000);
        // The notice names the favourite it was matched to.
        assertEquals("Dallas", recent.getLocationsListString());

        ((BSAlertsInboxFragment) inbox.getSupportFragmentManager().findFragmentById(R.id.inbox_fragment)).changedDeleteSevenDays(true);
        // Only the notice with bti 3 is left, in memory and, on the next line, in storage.
        assertEquals(1, BSAlertStorageManager.getInstance().getAlerts().size());
        assertEquals(3, new BSAlertStorageManager().getAlerts().get(0).getBti(), 0);
        // Reopened, the inbox refreshes from the server, which still lists the old notice; it stays deleted.
        Robolectric.buildActivity(BSAlertsInboxActivity.class).setup();
        // Waits for the refresh to answer before counting, so a re-added old notice would be seen.
        SdkTestSupport.retrieveAlerts();
        assertEquals(1, BSAlertStorageManager.getInstance().getAlerts().size());
        Context app = SdkTestSupport.app();
        // The option is saved in the SDK's preferences file under deleteAfter7Days.
        assertEquals(true, app.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE).getBoolean("deleteAfter7Days", false));
    }
}
