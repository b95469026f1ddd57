/*
 * Covers two paths of the locations list screen. In the first, one favourite is added after
 * start-up and appears in row 1 of two rows. Its alerts checkbox registers it on the server and
 * its default button makes it the active location. Its delete button opens a confirmation dialog
 * whose positive button removes it, leaving one row. In the second, location permissions are
 * denied so GPS reports no permission. Current location is then turned on from the screen and a
 * granted permission result is delivered, after which GPS must be active again.
 */
package com.sybemex.forecastsdk.ui.locations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.SdkTestSupport;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The locations list as the forecast menu opens it: favourites with their alerts boxes, default, delete. */
@RunWith(RobolectricTestRunner.class)
public class LocationsListTest {

    /**
     * Builds a new view for the position on every call, so each action below reads the row's
     * current state instead of a view made before the previous click.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void favouritesListedWithAlertsBoxThatRegistersThenDefaultAndDelete() throws Exception {
        SdkTestSupport.startUp();
        BSLocationModel lake = SdkTestSupport.addFavourite(34.60, -86.95, "Lake");
        Application app = RuntimeEnvironment.getApplication();
        BSLocationsActivity activity = Robolectric.buildActivity(BSLocationsActivity.class, new Intent(app, BSLocationsActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.locations_listview);

        // Row 0 remains after the only favourite is deleted (count 1 at the end), so it is not a
        // favourite; Lake is row 1.
        assertEquals(2, list.getAdapter().getCount());
        View lakeRow = row(list, 1);
        assertEquals("Lake", ((TextView) lakeRow.findViewById(R.id.location_nickname_text_view)).getText().toString());
        // Unregistered before the click, so the wait below shows that the checkbox itself caused
        // the registration.
        assertFalse(lake.isRegisteredOnServer());
        lakeRow.findViewById(R.id.fav_loc_checkbox).performClick();
        SdkTestSupport.await("alerts for the location", lake::isRegisteredOnServer);

        row(list, 1).findViewById(R.id.defaultButtonLayout).performClick();
        assertEquals(lake.getUuid(), BSActiveLocationManager.getInstance().getActiveLocation().getUuid());

        row(list, 1).findViewById(R.id.deleteButtonLayout).performClick();
        // Lets the confirmation dialog show before its positive button is fetched.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes asynchronously. Afterwards the manager holds no favourites, lookup by
        // name gives null, and the adapter keeps only its other row.
        SdkTestSupport.await("deleted", () -> BSFavLocManager.getInstance().getLocations().isEmpty());
        assertNull(BSFavLocManager.getInstance().getLocationForName("Lake"));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void grantingLocationFromTheListWhileTrackingIsOffStartsTracking() throws Exception {
        SdkTestSupport.startUp();
        Application app = RuntimeEnvironment.getApplication();
        BSLocationsActivity activity = Robolectric.buildActivity(BSLocationsActivity.class, new Intent(app, BSLocationsActivity.class)).setup().get();
        // Location was turned off in the system settings; back in the app, tracking stops.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Called so the manager reads the denied permissions again; its status must then be
        // NO_PERMISSION.
        GPSManager.getInstance().refreshPermissionStatus();
        assertEquals(GPSManager.GPSStatusType.NO_PERMISSION, GPSManager.getInstance().getLocationStatus());

        // The user turns current location on and grants both permissions in the system prompt.
        activity.changedCurrentLocationCheckbox(true);
        // The permissions are granted in the shadow before the result is delivered, so a check of
        // the actual grants made inside the handler also succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Delivered with the manager's request code and both grants, as the system would after the
        // prompt; tracking must then be ACTIVE again.
        activity.onRequestPermissionsResult(GPSManager.MY_PERMISSION_ACCESS_LOCATION,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(GPSManager.GPSStatusType.ACTIVE, GPSManager.getInstance().getLocationStatus());
    }
}
