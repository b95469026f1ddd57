/*
 * Exercises the alerts inbox from launch to switch-off. After start-up, a favourite is registered
 * on the server and the inbox is launched through the app. The activity is built from the intent
 * that launch recorded, and the test waits for two stored alerts. It checks that the rows name
 * both warning types, then shares and deletes the tornado alert through the fragment. A reopen and
 * a new fetch must keep that alert deleted, and the switch must turn alerts off.
 * BSAlertStorageManager and BaronForecast are singletons the screen also uses, so the test reads
 * state from them alongside the views.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.SdkTestSupport;
import com.sybemex.forecastsdk.controllers.BSAlertStorageManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The alerts inbox as BaronApp.onLaunchAlertsActivity opens it: notices of the alert locations, share, delete, switch off. */
@RunWith(RobolectricTestRunner.class)
public class AlertsInboxTest {

    @Test
    public void inboxListsTodaysNoticesOfTheLocationsAndSharesDeletesAndSwitchesOff() throws Exception {
        SdkTestSupport.startUp();
        final BSLocationModel office = SdkTestSupport.addFavourite(34.73, -86.59, "Office");
        final boolean[] registered = {false};
        // The wait below passes only after onSuccess; a failure leaves the flag false, so the wait
        // does not pass.
        office.initOnServer(new CompletionHandler() {
            public void onSuccess() { registered[0] = true; }
            public void onFailure(Throwable t) { }
        });
        SdkTestSupport.await("location registration", () -> registered[0]);

        Application app = SdkTestSupport.app();
        SdkTestSupport.app().baronSdkLaunchAlertsActivity(app);
        // The launch call only records an intent. That intent is taken from the shadow application
        // and built into the activity, so the activity receives the launch extras.
        ActivityController<BSAlertsInboxActivity> screen = Robolectric.buildActivity(BSAlertsInboxActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        BSAlertsInboxActivity activity = screen.get();
        // Two alerts are expected, a tornado and a severe thunderstorm warning, which the row text
        // check below confirms.
        SdkTestSupport.await("notices", () -> BSAlertStorageManager.getInstance().getAlerts().size() == 2);

        ListView list = activity.findViewById(R.id.listview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inbox_list_layout).getVisibility());
        StringBuilder rows = new StringBuilder();
        // Each adapter position is rendered with no recycled view. Rows without an alert type
        // field are skipped by the null check.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView type = list.getAdapter().getView(i, null, list).findViewById(R.id.alert_type_text_view);
            if (type != null) rows.append(type.getText()).append(';');
        }
        assertTrue(rows.toString(), rows.toString().contains("Tornado Warning") && rows.toString().contains("Severe Thunderstorm Warning"));

        BSAlertsInboxFragment inbox = (BSAlertsInboxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.inbox_fragment);
        BSWeatherAlert tornado = null;
        for (BSWeatherAlert alert : BSAlertStorageManager.getInstance().getAlerts()) {
            if ("TOR".equals(alert.getCode())) tornado = alert;
        }
        // Share starts a chooser. The intent it wraps, in EXTRA_INTENT, carries the message text
        // with the location's nickname.
        inbox.selectedShare(tornado, 1);
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("A Tornado Warning was issued for Office"));
        inbox.selectedDelete(tornado, 1);
        assertEquals(1, BSAlertStorageManager.getInstance().getAlerts().size());
        // Reopened, the inbox refreshes from the server; the deleted notice stays deleted.
        screen.pause().stop().restart().start().resume();
        // Fetches again so the store is refilled from the server; a count still at 1 shows that
        // the deleted alert is not added back.
        SdkTestSupport.retrieveAlerts();
        assertEquals(1, BSAlertStorageManager.getInstance().getAlerts().size());

        Switch enable = activity.findViewById(R.id.enable_alerts_check_box);
        // Turned on first so that turning it off is a real change that fires the listener,
        // whatever state the switch started in.
        enable.setChecked(true);
        enable.setChecked(false);
        // Switching off is asynchronous, so the flag is awaited before the header's visibility is
        // checked.
        SdkTestSupport.await("alerts off", () -> !BaronForecast.getInstance().isBaronAlertsActive());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inbox_header).getVisibility());
        assertFalse(BaronForecast.getInstance().isBaronAlertsActive());
    }
}
