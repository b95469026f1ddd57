package com.sybemex.forecastsdk.ui.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** W3: the NWS alerts of a location, opened from the alert row of its forecast page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlertDisplayTest {

    @Test
    public void alertRowOpensTheLocationsAlertsAndTheTappedAlertsText() throws Exception {
        SdkTestSupport.startUp();
        BSLocationModel chicago = BSFavLocManager.getInstance().addLocation(41.88, -87.63, null, "Chicago");
        chicago.refreshWeatherData();
        Application app = RuntimeEnvironment.getApplication();
        BSForecastActivity activity = Robolectric.buildActivity(BSForecastActivity.class, new Intent(app, BSForecastActivity.class)
                .putExtra("moduleType", BSForecastActivity.AllowedModuleType.BOTH)).setup().get();

        View alertRow = activity.findViewById(R.id.ll_alertLayout);
        SdkTestSupport.await("alert row", () -> alertRow.getVisibility() == View.VISIBLE);
        assertEquals("Severe Thunderstorm Warning and 1 other...", ((TextView) activity.findViewById(R.id.tv_alertName)).getText().toString());
        alertRow.performClick();
        ShadowLooper.idleMainLooper();

        ListView alerts = activity.findViewById(R.id.lv_alertList);
        assertEquals(3, alerts.getAdapter().getCount());
        assertEquals("Chicago", ((TextView) alerts.getAdapter().getView(0, null, alerts).findViewById(R.id.textSeparator)).getText().toString());
        alerts.performItemClick(null, 2, 2);
        assertEquals(View.INVISIBLE, alerts.getVisibility());
        assertTrue(((EditText) activity.findViewById(R.id.et_alertDetails)).getText().toString().startsWith("Heavy rain may cause flash flooding"));
        activity.findViewById(R.id.btn_close).performClick();
        assertEquals(View.VISIBLE, alerts.getVisibility());
    }
}
