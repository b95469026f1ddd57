/*
 * Opens the forecast screen with one favourite whose weather was refreshed, and follows its alert
 * row. The row becomes visible once alerts load and names the first alert plus a count of the
 * rest. With two alerts this reads "and 1 other". Clicking it shows a list of 3 entries: a
 * "Chicago" separator at position 0 and the two alerts. Tapping the last entry hides the list and
 * shows that alert's text in the details field, and the close button shows the list again.
 */
package com.sybemex.forecastsdk.ui.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.SdkTestSupport;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The NWS alerts of a location, opened from the alert row of its forecast page. */
@RunWith(RobolectricTestRunner.class)
public class AlertDisplayTest {

    @Test
    public void alertRowOpensTheLocationsAlertsAndTheTappedAlertsText() throws Exception {
        SdkTestSupport.startUp();
        BSLocationModel chicago = SdkTestSupport.addFavourite(41.88, -87.63, "Chicago");
        chicago.refreshWeatherData();
        Application app = SdkTestSupport.app();
        SdkTestSupport.app().baronSdkLaunchForecastActivity(app, "ca-app-pub-3940256099942544/6300978111");
        BSForecastActivity activity = Robolectric.buildActivity(BSForecastActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        View alertRow = activity.findViewById(R.id.ll_alertLayout);
        SdkTestSupport.await("alert row", () -> alertRow.getVisibility() == View.VISIBLE);
        assertEquals("Severe Thunderstorm Warning and 1 other...", ((TextView) activity.findViewById(R.id.tv_alertName)).getText().toString());
        alertRow.performClick();
        // Runs posted main-thread work so the list is filled before its adapter is read.
        ShadowLooper.idleMainLooper();

        ListView alerts = activity.findViewById(R.id.lv_alertList);
        assertEquals(3, alerts.getAdapter().getCount());
        assertEquals("Chicago", ((TextView) alerts.getAdapter().getView(0, null, alerts).findViewById(R.id.textSeparator)).getText().toString());
        // Position and id 2 pick the last entry, the second alert after the separator at 0.
        alerts.performItemClick(null, 2, 2);
        assertEquals(View.INVISIBLE, alerts.getVisibility());
        assertTrue(((EditText) activity.findViewById(R.id.et_alertDetails)).getText().toString().startsWith("Heavy rain may cause flash flooding"));
        activity.findViewById(R.id.btn_close).performClick();
        assertEquals(View.VISIBLE, alerts.getVisibility());
    }
}
