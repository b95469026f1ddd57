/*
 * Shows the user's saved locations and the device location in a list, and turns row actions into
 * calls on the location managers and the server. The adapter is built lazily by refreshListView,
 * which first runs from onResume, so the adapter callbacks and notifyDataSetChanged calls rely on
 * onResume having run. Each toggle, delete, edit or default action shows progress, starts a server
 * call and, in that call's completion handler, hides progress and reloads the list from
 * BSFavLocManager. Enabling the current location can stop to ask for location permission, and
 * onRequestPermissionsResult then picks up the flow and registers the device location.
 */
package com.sybemex.forecastsdk.ui.locations;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.LocationUpdateTimer;
import com.sybemex.forecastsdk.core.BaseActivity;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.locations.addLocation.BSAddLocationActivity;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Receives the adapter's row callbacks through BSLocationsAdapterMenuListener; each callback
 * identifies a location by UUID, except the current-location checkbox.
 */
public class BSLocationsActivity extends BaseActivity implements BSLocationsAdapterMenuListener {

    private LinearLayout addLocationButton;
    private BSFavoriteLocationModel location = null;
    private ListView listView;
    private boolean savingLocation = false;
    private long REFRESH_TIME_IN_SEC = 8;
    /**
     * Null until the first refreshListView call, which creates it and attaches it to listView.
     */
    private BSLocationsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locations);

        // Must be looked up here, because refreshListView reads listView when it first creates the
        // adapter.
        listView = (ListView) findViewById(R.id.locations_listview);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume, so changes made in BSAddLocationActivity show up when the user
        // comes back to this screen.
        refreshListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_location_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.done) {
            // The done item just closes the screen; the toggles and deletes have already gone to
            // the server.
            doneButtonPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

        /**
         * Reads the "active" flag from a private preferences file named after this activity's
         * local class name, and returns true if the flag was never written.
         */
        public boolean isRunning() {
            SharedPreferences settings = getSharedPreferences(getLocalClassName(), MODE_PRIVATE);
            boolean active = settings.getBoolean("active", true);

            return active;
        }

        public void setRunning() {
            SharedPreferences settings = getSharedPreferences(getLocalClassName(), MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("active", true);
            // commit writes synchronously, so a later isRunning call sees the new value.
            editor.commit();
        }

        public void stopRunning() {
            SharedPreferences settings = getSharedPreferences(getLocalClassName(), MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("active", false);
            // Same preferences file and key as setRunning, but stores false.
            editor.commit();
        }

    //delegate methods
    @Override
    public void changedCurrentLocationCheckbox(boolean isChecked) {
        // Progress is shown before any check, so each return path below has to hide it again or
        // hand that job to a later callback.
        showProgress();
        BSDeviceManager manager = BSDeviceManager.getInstance();
        // Fetched once, before the branch, because both the enable path and the disable path act
        // on this same object.
        BSLocationModel deviceLocation = manager.getDeviceLocation(false,false,false);
        LocationManager locationManager =  (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
        Boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Boolean isNetworkEnabled =  locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(isChecked) {
            // If neither the GPS provider nor the network provider is on, the list is refreshed so
            // the checkbox the user just ticked goes back to its stored state.
            if(!(isGPSEnabled || isNetworkEnabled)){
                Toast.makeText(getApplicationContext(), "Please enable location permissions", Toast.LENGTH_LONG).show();
                hideProgress();
                refreshListView();
                return;
            } else {
                if(!GPSManager.getInstance().checkLocationAccess())
                {
                    // Progress stays visible here; onRequestPermissionsResult hides it once the
                    // user answers the permission prompt.
                    requestLocationPermission();
                    return;
                } else {
                    if(!GPSManager.getInstance().hasGPS()){
                        Toast.makeText(getApplicationContext(), "Please enable GPS Permission before toggling alerts on", Toast.LENGTH_LONG).show();
                        hideProgress();
                        refreshListView();
                        return;
                    }
                }
            }

            if(deviceLocation.hasValidCoordinates() == false) {
                // Starts location updates only when no valid fix is stored, so that coordinates
                // can arrive before or while the server registration runs.
                GPSManager.getInstance().startRequestedLocationUpdates(true);
            }

            deviceLocation.initOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    hideProgress();
                    refreshListView();
                    // The update alarm is scheduled only after the server accepts the location, so
                    // a failed enable leaves no alarm running.
                    LocationUpdateTimer.setAlarm(getApplicationContext());
                }

                @Override
                public void onFailure(Throwable e) {
                    hideProgress();
                    presentError("There was a problem enabling current location.");
                }
            });
            // Runs right away, before the server answers; the completion handler redraws again
            // with fresh data.
            adapter.notifyDataSetChanged();
        } else {
            if(deviceLocation != null) {
                deviceLocation.deactivateOnServer(true,new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        hideProgress();
                        refreshListView();
                        // Cancels the alarm that the enable path's onSuccess scheduled, and only
                        // once the server has confirmed the deactivation.
                        LocationUpdateTimer.cancelAlarm(getApplicationContext());
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        hideProgress();
                        presentError("There was a problem disabling current location.");
                    }
                });
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void changedFavLocationCheckbox(String UUID, boolean isChecked)
    {
        showProgress();
        BSFavLocManager manager = BSFavLocManager.getInstance();
        // An unknown UUID ends the action early, and the list is refreshed so the row's checkbox
        // matches the stored data again.
        BSLocationModel location = manager.getLocationForId(UUID);
        if (location == null)
        {
            hideProgress();
            refreshListView();
            return;
        }
        if (isChecked)
        {
            // Unlike the current-location path, no provider or permission check is made here,
            // because a saved location has fixed coordinates.
            location.initOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    hideProgress();
                    refreshListView();
                }

                @Override
                public void onFailure(Throwable e) {
                    hideProgress();
                    presentError("There was a problem enabling the location.");
                }
            });
            adapter.notifyDataSetChanged();
        }
        else
        {
            if(location != null) {
                location.deactivateOnServer(true,new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        hideProgress();
                        refreshListView();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        hideProgress();
                        presentError("There was a problem disabling the location.");
                    }
                });
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Row 0 is not looked up in the list, so a row index maps to position index - 1; for example,
     * row 3 opens locations.get(2). Nothing happens unless BaronForecast reports alerts as active.
     */
    private void editItemAtIndex(int index){
        if(BaronForecast.getInstance().isBaronAlertsActive())
        {
            if(index != 0) {
                BSLocationModel model = adapter.getLocations().get(index - 1);
                Intent intent = new Intent(BSLocationsActivity.this, BSAddLocationActivity.class);
                intent.putExtra("location", model.getUuid());
                startActivity(intent);
            }
        }
    }

    private void refreshListView()
    {
        // Takes a fresh list from BSFavLocManager on every call, so each refresh shows the
        // manager's current contents.
        ArrayList<BSLocationModel> locations = (ArrayList) BSFavLocManager.getInstance().getLocations();
        if(adapter == null) {
            // The first call builds the adapter and wires up this activity as its menu listener;
            // later calls only swap the data.
            adapter = new BSLocationsAdapter(this,locations,false);
            adapter.setMenuListener(this);
            adapter.setListView(listView);
            listView.setAdapter(adapter);
            listView.setItemsCanFocus(true);
        } else {
            adapter.setMenuListener(this);
            adapter.setLocations(locations);
            // Attaches the adapter again if the list view no longer has one.
            if(listView.getAdapter() == null) {
                listView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void requestLocationPermission() {
        if(!GPSManager.getInstance().checkLocationAccess()) {
            // If the system says a rationale should be shown for either location permission, an
            // explanation dialog comes first, and its OK button sends the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                new AlertDialog.Builder(this)
                        .setTitle("Locations Permission Needed")
                        .setMessage("Location permission is required to obtain your current location and obtain the weather for this location.")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Requests coarse and fine location together under GPSManager's
                                // request code, so the result comes back to
                                // onRequestPermissionsResult below.
                                ActivityCompat.requestPermissions(BSLocationsActivity.this,
                                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        GPSManager.MY_PERMISSION_ACCESS_LOCATION);
                            }
                        })
                        .create()
                        .show();

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                        GPSManager.MY_PERMISSION_ACCESS_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Hands the result to GPSManager first, so that checkLocationAccess on the next line
        // reflects the user's answer.
        GPSManager.getInstance().onRequestPermissionsResult(requestCode, permissions,grantResults);
        if(!GPSManager.getInstance().checkLocationAccess())
        {
            Toast.makeText(getApplicationContext(),"Please enable location permissions",Toast.LENGTH_LONG).show();
            hideProgress();
            refreshListView();
            return;
        }
        // Only a device location that has valid coordinates and is enabled by the user is
        // registered; otherwise the method just clears progress and refreshes.
        BSLocationModel deviceLocation = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
        if(deviceLocation != null) {
            deviceLocation.initOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    hideProgress();
                    refreshListView();
                }

                @Override
                public void onFailure(Throwable e) {
                    hideProgress();
                    presentError("There was a problem enabling current location.");
                }
            });
            adapter.notifyDataSetChanged();
        }

        // Runs right away, even while initOnServer is still pending, so the spinner clears before
        // the server answers; the callback then hides progress and refreshes once more.
        hideProgress();
        refreshListView();
    }

    public void deleteUsingID(final String UUID) {
        // The dialog callback runs later, so it captures the UUID through this final local.
        final String id = UUID;
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Confirm")
                .setMessage("Are you sure you want to delete this location? This action cannot be undone.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showProgress();
                        // The location is looked up when Yes is pressed, not when the dialog
                        // opens, so it reflects the manager's state at the moment of the click.
                        BSLocationModel location = BSFavLocManager.getInstance().getLocationForId(id);
                        BSFavLocManager.getInstance().deleteLocation(location, true, new CompletionHandler() {
                            @Override
                            public void onSuccess() {
                                hideProgress();
                                refreshListView();
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                hideProgress();
                                presentError("There was a problem deleting your location.");
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * A UUID that no saved location has falls back to the device location, and the editor opens
     * only if that device location has the same UUID; otherwise nothing happens.
     */
    public void editUsingID(String UUID) {
        BSLocationModel model = BSFavLocManager.getInstance().getLocationForId(UUID);
        if (model == null) {
           model =  BSDeviceManager.getInstance().getDeviceLocation(false,false,false);
           if (model == null) {
               return;
           } else if (!UUID.equals(model.getUuid())) {
               return;
           }

        }

        Intent intent = new Intent(BSLocationsActivity.this, BSAddLocationActivity.class);
        intent.putExtra("location", model.getUuid());
        startActivity(intent);


    }

    /**
     * Flips the device location between user-enabled and disabled, based on its stored flag rather
     * than on the UUID passed in.
     */
    public void gpsUsingID(String UUID) {
        BSDeviceManager deviceManager = BSDeviceManager.getInstance();
        BSDeviceLocationModel deviceLocation = deviceManager.getDeviceLocation(false,false,false);
        if (deviceLocation != null && deviceLocation.getUserEnabled() == true) {
            //disable
            deviceLocation.setUserEnabled(false);
            // Stops location updates, sets the coordinate to (0,0) and notifies GPS listeners
            // before the server deactivation, so the local state is cleared even if the server
            // call fails.
            GPSManager.getInstance().stopLocationUpdates();
            deviceLocation.setCoordinate(new LatLng(0,0));
            GPSManager.getInstance().notifyGPSServicesStopped();
            deviceLocation.deactivateOnServer(true,new CompletionHandler() {
                @Override
                public void onSuccess() {
                    hideProgress();
                    refreshListView();
                    LocationUpdateTimer.cancelAlarm(getApplicationContext());
                }

                @Override
                public void onFailure(Throwable e) {
                    hideProgress();
                    presentError("There was a problem disabling current location.");
                }
            });
            adapter.notifyDataSetChanged();
            // Saves the disabled state right away, without waiting for the server's answer.
            deviceLocation.save();

        } else {
            deviceLocation.setUserEnabled(true);
            // Turning the location back on skips server initialization here. Location updates
            // start, and the enabled-notification flag is set, only when location access is
            // already granted.
            deviceLocation.shouldInitializeOnServer = false;
            if(GPSManager.getInstance().checkLocationAccess()) {
                GPSManager.getInstance().startRequestedLocationUpdates(true);
                deviceLocation.shouldNotifyDeviceLocationEnabled = true;
            }
            deviceLocation.save();
        }
        // Refreshes right away in both branches; the disable branch refreshes again when the
        // server answers.
        refreshListView();

    }

    /**
     * Resolves the UUID the same way as editUsingID, but passes true as the first argument when
     * reading the device location, and then makes the result the active location in
     * BSActiveLocationManager.
     */
    public void defaultUsingID(String UUID) {
        BSLocationModel model = BSFavLocManager.getInstance().getLocationForId(UUID);
        if (model == null) {
            model =  BSDeviceManager.getInstance().getDeviceLocation(true,false,false);
            if (model == null) {
                return;
            } else if (!UUID.equals(model.getUuid())) {
                return;
            }

        }

        BSActiveLocationManager activeLocationManager = BSActiveLocationManager.getInstance();
        activeLocationManager.makeLocationActive(model);
        refreshListView();
    }

    private void doneButtonPressed()
    {
        // Closes only this screen; the location state has already been saved or sent by the
        // earlier actions.
        finish();
    }
}
