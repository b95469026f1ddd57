package com.sybemex.forecastsdk.ui.locations.addLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.bradanor.velocityweather.Map.MapTestSupport;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.SdkTestSupport;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.maps.BSAddLocationMapActivity;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Adding a location as the locations list opens the screen: place search, point on the map, name, alerts, done. */
@RunWith(RobolectricTestRunner.class)
public class AddLocationTest {

    @Test
    public void searchedPlaceMovedOnTheMapIsSavedUnderItsNameWithAlertsOnTheServer() throws Exception {
        SdkTestSupport.startUp();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<BSAddLocationActivity> screen = Robolectric.buildActivity(BSAddLocationActivity.class,
                new Intent(app, BSAddLocationActivity.class)).setup();
        BSAddLocationActivity activity = screen.get();

        TextView search = activity.findViewById(R.id.places_autocomplete_search_input);
        search.setText("Huntsv");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Huntsville", search.getText().toString());

        activity.findViewById(R.id.from_map_layout).performClick();
        Intent mapIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BSAddLocationMapActivity.class.getName(), mapIntent.getComponent().getClassName());
        screen.pause().stop();
        BSAddLocationMapActivity map = Robolectric.buildActivity(BSAddLocationMapActivity.class, mapIntent).setup().get();
        SdkTestSupport.await("map", () -> map.findViewById(R.id.map).getWidth() > 0);
        View mapView = map.findViewById(R.id.map);
        EditText address = map.findViewById(R.id.address_field);
        TextView latitude = map.findViewById(R.id.latitude_textview);
        // The map shows Huntsville at zoom 3 in a 320x307 view. A tap in South Dakota, hundreds of km from any place,
        // gets no name: the field and the point stay.
        MapTestSupport.tap(mapView, 80, 77);
        assertEquals("Huntsville, AL", address.getText().toString());
        assertEquals("34.7304", latitude.getText().toString());
        // A name of spaces finds no place.
        address.setText("   ");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("34.7304", latitude.getText().toString());
        // the host's geocoder names the point tapped on the map (6 km from Omaha)
        MapTestSupport.tap(mapView, 107, 106);
        assertEquals("Omaha, NE", address.getText().toString());
        assertTrue(shadowOf(map).clickMenuItem(R.id.done));
        assertTrue(map.isFinishing());
        screen.restart().start().resume();

        ((EditText) activity.findViewById(R.id.location_name_field)).setText("Office");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.done));
        SdkTestSupport.await("saved", activity::isFinishing);

        BSLocationModel office = BSFavLocManager.getInstance().getLocationForName("Office");
        assertEquals("Omaha, NE", office.getActualName());
        assertEquals(41.2565, office.getLatitude(), 1e-6);
        assertTrue(office.isRegisteredOnServer());
        assertEquals(6, office.getSubscriptions().size());
        assertFalse(office.getUuid().startsWith("XXXXX"));

        // A place saved with alerts off shows its times in its own time zone too.
        BSAddLocationActivity second = Robolectric.buildActivity(BSAddLocationActivity.class, new Intent(app, BSAddLocationActivity.class)).setup().get();
        TextView place = second.findViewById(R.id.places_autocomplete_search_input);
        place.setText("Denv");
        place.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Switch alerts = second.findViewById(R.id.enable_alerts_check_box);
        alerts.setChecked(false);
        // Alerts turned off can be turned on again on the page.
        TextView alertsLabel = second.findViewById(R.id.enable_alerts_text_view);
        assertTrue(alerts.isShown() && alertsLabel.isShown());
        assertEquals("Alerts Disabled", alertsLabel.getText().toString());
        alerts.setChecked(true);
        SdkTestSupport.await("subscriptions", second.findViewById(R.id.alert_subscription_content)::isShown);
        alerts.setChecked(false);
        // A name of spaces is no name: the place's name is saved.
        ((EditText) second.findViewById(R.id.location_name_field)).setText("   ");
        assertTrue(shadowOf(second).clickMenuItem(R.id.done));
        SdkTestSupport.await("saved", second::isFinishing);
        BSLocationModel savedPlace = BSFavLocManager.getInstance().getLocationForName("Denver");
        assertNotNull(savedPlace);
        int denver = TimeZone.getTimeZone("America/Denver").getOffset(System.currentTimeMillis());
        SdkTestSupport.await("time zone", () -> savedPlace.getTimezone() != null && savedPlace.getTimezone().getOffset(System.currentTimeMillis()) == denver);
    }
}
