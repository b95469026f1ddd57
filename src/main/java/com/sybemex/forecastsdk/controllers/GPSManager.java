/*
 * Keeps one process-wide tracker that drives fused location updates from Google Play services and
 * passes each result to registered listeners. startRequestedLocationUpdates stops any running
 * request, checks permission, asks for updates at an interval that depends on precision, and
 * fetches the last known fix twice. Each fix then passes through onLocationChanged, which stores
 * it and notifies listeners. The flag locationTrackingActive is shared by every path: start and
 * stop return early on it, callbacks drop results while it is false, and status checks report it.
 * Permission results and permission changes feed back into the same start and stop calls.
 */
package com.sybemex.forecastsdk.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class GPSManager {
    private static final String TAG = "BaronForecast:GPSMgr";

    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile GPSManager instance = null;

    /**
     * Request code that onRequestPermissionsResult matches; results carrying any other code are
     * ignored there.
     */
    public static final int MY_PERMISSION_ACCESS_LOCATION = 12;

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * One callback object is reused, so removeLocationUpdates can unregister the same object that
     * requestLocationUpdates registered.
     */
    private LocationCallback mLocationCallback;

    public enum GPSStatusType {NO_PERMISSION, NO_SERVICES, NOT_ACTIVE, ACTIVE}
    public enum UpdatePrecision {NONE, NETWORK, GPS}
    enum UpdateFrequency {LOW, MEDIUM, HIGH}

    /**
     * Most recent non-null fix; only onLocationChanged writes it, and it is kept after tracking
     * stops.
     */
    private Location activeLocation;

    /**
     * Set only after a request is registered and reset to NONE by stopLocationUpdates, so a
     * request for NETWORK or GPS after a stop always differs from it.
     */
    private UpdatePrecision currentLocationUpdatePrecision = UpdatePrecision.NONE;
    /**
     * Read only by getLocationRequest to pick the non-GPS interval; it starts at LOW.
     */
    private UpdateFrequency currentLocationUpdateFrequency = UpdateFrequency.LOW;
    /**
     * Set to true by startLocationUpdates before any fix arrives, or by onLocationChanged; cleared
     * only by stopLocationUpdates.
     */
    private boolean locationTrackingActive = false;
    /**
     * Listeners in registration order without duplicates; every notify method iterates over a
     * copy.
     */
    private final ArrayList<GPSManagerListener> gpsListeners = new ArrayList<>();

    public static GPSManager getInstance() {
        // The unsynchronized check skips the lock once the instance exists; the second check
        // inside the lock stops two racing threads from each constructing one.
        if (instance == null) {
            synchronized (GPSManager.class) {
                if (instance == null) {
                    instance = new GPSManager();
                }
            }
        }
        return instance;
    }

    /**
     * @return true if instance object is null, otherwise false
     */
    public static boolean isInstanceNull() {
        return instance == null;
    }

    /**
     * With no application context the client and callback stay null; stopLocationUpdates,
     * startLocationUpdates and getLastLocation create the client lazily, and startLocationUpdates
     * also creates the callback.
     */
    private GPSManager() {
        Context ctx = ApplicationContextManager.getInstance().getAppContext();
        if (ctx == null) {
            Logger.iLog(TAG, "GPS Manager initialized with a null context.", ctx);
            return;
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
        mLocationCallback = createLocationCallback();
    }

    private LocationCallback createLocationCallback() {
        return new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
            }

            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Results are dropped while the flag is false, so a batch delivered after
                // stopLocationUpdates cleared it never reaches listeners; only the newest location
                // of each batch is forwarded.
                if (!GPSManager.this.locationTrackingActive) {
                    return;
                }

                onLocationChanged(locationResult.getLastLocation());
            }
        };
    }

    /**
     * Adds an interested party to the GPSManager
     * @param listener
     */
    public void addGPSListener(GPSManagerListener listener) {
        // contains uses equals, so registering the same listener twice keeps one entry, and that
        // listener is notified once per event.
        if (!gpsListeners.contains(listener)) {
            gpsListeners.add(listener);
        }
    }

    /**
     * Removes an interested party to the GPSManager
     * @param listener
     */
    public void removeGPSListener(GPSManagerListener listener) {
        // Removing a listener that was never added leaves the list unchanged.
        gpsListeners.remove(listener);
    }

    /**
     * Called each time the location is updated by the LocationManager
     * @param location the new location
     */
    public void onLocationChanged(Location location)
    {
        if (location == null)
            return;

        // Read before the flag is set, so a fix arriving while tracking is off reports
        // servicesStarted instead of locationUpdatedWith. Both callers inside this class check
        // that tracking is already on, so their fixes arrive as updates.
        Boolean startTracking = !locationTrackingActive;
        locationTrackingActive = true;
        activeLocation = location;

        if (startTracking)
            notifyGPSServicesStarted();
        else
            notifyLocationUpdate();
    }

    private void notifyLocationUpdate()
    {
        // Copying first lets a listener add or remove listeners inside its callback without the
        // loop throwing ConcurrentModificationException.
        ArrayList<GPSManagerListener> listeners = new ArrayList<>(gpsListeners);
        for (GPSManagerListener listener : listeners) {
            listener.locationUpdatedWith(activeLocation);
        }
    }

    public void notifyGPSServicesStarted()
    {
        ArrayList<GPSManagerListener> listeners = new ArrayList<>(gpsListeners);
        for (GPSManagerListener listener : listeners) {
            listener.servicesStarted();
        }
    }

    public void notifyGPSServicesStopped()
    {
        ArrayList<GPSManagerListener> listeners = new ArrayList<>(gpsListeners);
        for (GPSManagerListener listener : listeners) {
            listener.servicesStopped();
        }
    }

    public void notifyGPSServicesAuthorized() {
        ArrayList<GPSManagerListener> listeners = new ArrayList<>(gpsListeners);
        for (GPSManagerListener listener : listeners) {
            listener.servicesAuthorized();
        }
    }

    public void notifyGPSServicesDenied() {
        ArrayList<GPSManagerListener> listeners = new ArrayList<>(gpsListeners);
        for (GPSManagerListener listener : listeners) {
            listener.servicesDenied();
        }
    }

    /**
     * Starts the location listener if enabled with default `UpdatePrecision` of `.GPS`.
     * @param useSettings restart the location updates even if the precision is unchanged
     */
    public void startRequestedLocationUpdates(Boolean useSettings) {
        startRequestedLocationUpdates(useSettings, UpdatePrecision.GPS);
    }

    /**
     * Starts the location listener if enabled. Will also stop and re-start if currently running but with an alternate precision type.
     * @param useSettings restart the location updates even if the precision is unchanged
     * @param prec the precision to request (NETWORK or GPS)
     */
    public void startRequestedLocationUpdates(Boolean useSettings, UpdatePrecision prec) {
        Logger.iLog("LocationUpdateTimer - startRequestedLocationUpdates", "prec: " + prec + " currentLocationUpdatePrecision: " + currentLocationUpdatePrecision, ApplicationContextManager.getInstance().getAppContext());
        // With useSettings false and an unchanged precision nothing happens. Example: while
        // running at GPS, a call with (false, GPS) does nothing, but (false, NETWORK) restarts at
        // NETWORK.
        if (useSettings || prec != currentLocationUpdatePrecision) {
            Context context = ApplicationContextManager.getInstance().getAppContext();
            if (context != null) {

                Logger.iLog("LocationUpdateTimer - startRequestedLocationUpdates", "startingLocationUpdates", ApplicationContextManager.getInstance().getAppContext());

                // The stop has to come first because startLocationUpdates returns at once while
                // the tracking flag is set; stopping clears the flag and resets the precision.
                stopLocationUpdates();
                startLocationUpdates(context, prec);

                // The alarm is set even when startLocationUpdates returned early for lack of
                // permission.
                if (!LocationUpdateTimer.isAlarmSet(context)) {
                    LocationUpdateTimer.setAlarm(context);
                }
            }
        }
    }

    public void stopLocationUpdates() {
        stopLocationUpdates(false);
    }

    public void stopLocationUpdates(Boolean forceEmitListenerEvent) {
        // When tracking is already off, nothing is removed and no stopped event is sent, even with
        // forceEmitListenerEvent true.
        if (!locationTrackingActive)
            return;

        if (mFusedLocationClient == null) {
            Context context = ApplicationContextManager.getInstance().getAppContext();
            if (context != null)
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        }

        // With no context the client stays null and the removal is skipped, but the precision and
        // the flag are still reset below.
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);

        currentLocationUpdatePrecision = UpdatePrecision.NONE;

        Logger.iLog(TAG, "Stopping location updates", ApplicationContextManager.getInstance().getAppContext());

        locationTrackingActive = false;

        if (forceEmitListenerEvent)
            notifyGPSServicesStopped();
    }

    private void startLocationUpdates(Context ctx, UpdatePrecision precision) {
        // Either early return leaves the flag false and the precision as stopLocationUpdates left
        // it.
        if (locationTrackingActive)
            return;

        if (!hasLocationPermissionGranted(ctx)) {
            return;
        }

        // Raising the flag before any fix arrives lets the last-location result and the first
        // callback pass their tracking checks, so they reach listeners as updates rather than as a
        // start event.
        locationTrackingActive = true;

        LocationRequest locationRequest = getLocationRequest(precision);

        // Create LocationSettingsRequest object using location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        // Check whether location settings are satisfied; the failure is not acted upon
        SettingsClient settingsClient = LocationServices.getSettingsClient(ctx);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequest);
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ((ApiException) e).getStatusCode();
            }
        });

        // Request initial last location
        getLastLocation();

        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
        }
        if (mLocationCallback == null) {
            mLocationCallback = createLocationCallback();
        }
        // Callbacks run on the main looper, so listener notifications from updates happen on the
        // main thread.
        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());

        // Recorded only after registration, so the precision check in
        // startRequestedLocationUpdates matches what is actually requested.
        currentLocationUpdatePrecision = precision;

        // request last location again after starting the updates
        getLastLocation();
    }

    private LocationRequest getLocationRequest(UpdatePrecision precision) {

        int priority;
        int intervalFrequency;
        // Worked values: GPS gives 1000 * (4 * 1) = 4000 ms. Any other precision, NONE included,
        // uses low power with 1000 * (4 * 5) = 20000 ms, or 1000 * (4 * 3) = 12000 ms when the
        // frequency is HIGH. The fastest interval is 4000 ms in every case.
        if (precision == UpdatePrecision.GPS) {
            intervalFrequency = 1;
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        else {
            priority = LocationRequest.PRIORITY_LOW_POWER;
            intervalFrequency = currentLocationUpdateFrequency == UpdateFrequency.HIGH ? 3 : 5;
        }

        // Set the parameters for the location request
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1000 * (4 * intervalFrequency)); // preferred interval in milliseconds
        locationRequest.setFastestInterval(1000 * (4)); // fastest interval in milliseconds
        locationRequest.setPriority(priority);

        return locationRequest;
    }

    public boolean hasGPS() {
        // True only when a provider and a permission allow access and tracking is on; a NOT_ACTIVE
        // status gives false.
        if (!checkLocationAccess()) {
            return false;
        }

        return locationTrackingActive;
    }

    /*
        Used when we are informed of a permission update, we then stop any tracking, and if applicable restart.
     */
    public void refreshPermissionStatus() {
        boolean access = checkLocationAccess();
        Logger.iLog("GPSManager", "GPSManager: permission: " + access + " Active: " + locationTrackingActive, ApplicationContextManager.getInstance().getAppContext());

        // Losing access while tracking stops updates with a stopped event. Regaining access
        // restarts only if the device location model exists and reports the user enabled it. Any
        // other combination changes nothing.
        if (!access && locationTrackingActive) {
            Logger.iLog("GPSManager", "GPSManager: Stopping location updates for permission change", ApplicationContextManager.getInstance().getAppContext());
            stopLocationUpdates(true);
        } else if (access && !locationTrackingActive) {
            Logger.iLog("GPSManager", "GPSManager: Starting location updates for permission change", ApplicationContextManager.getInstance().getAppContext());
            BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getDeviceLocation(false, false, false);
            if (deviceLoc != null && deviceLoc.getUserEnabled())
                startRequestedLocationUpdates(true);
        }
    }

    /**
     * Asynchronous: the fix is delivered later through onLocationChanged, not returned; without
     * permission no request is made at all.
     */
    public void getLastLocation() {

        final Context ctx = ApplicationContextManager.getInstance().getAppContext();

        if (!hasLocationPermissionGranted(ctx)) {
            return;
        }

        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
        }
        // Results that complete while tracking is off are ignored.
        mFusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null && locationTrackingActive) {
                onLocationChanged(task.getResult());
            } else {
                if (!hasLocationPermissionGranted(ctx)) {
                    return;
                }
            }
        }).addOnCanceledListener(() -> {
            // A cancelled task shows a long toast on the application context instead of notifying
            // listeners.
            Toast.makeText(ApplicationContextManager.getInstance().getAppContext(), "GPS Cancelled", Toast.LENGTH_LONG).show();
        });
    }

    public boolean checkLocationAccess() {
        GPSStatusType status = getLocationStatus();
        // NOT_ACTIVE counts as access, so this reports whether tracking could run, not whether it
        // is running.
        return status != GPSStatusType.NO_PERMISSION && status != GPSStatusType.NO_SERVICES;
    }

    public boolean checkBackgroundLocationAccess() {
        Context ctx = ApplicationContextManager.getInstance().getAppContext();
        // Checks the background permission alone; fine or coarse grants are not considered here.
        return (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean isLocationServiceEnabled() {
        // Reports only whether fine or coarse permission is granted; provider settings are checked
        // only by getLocationStatus.
        return hasLocationPermissionGranted(ApplicationContextManager.getInstance().getAppContext());
    }

    public GPSStatusType getLocationStatus() {
        Context context = ApplicationContextManager.getInstance().getAppContext();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Providers are checked before permission, so with both providers off the result is
        // NO_SERVICES even when permission is also missing; one enabled provider is enough to go
        // on.
        if (!isGPSEnabled && !isNetworkEnabled) {
            return GPSStatusType.NO_SERVICES;
        }

        if (!hasLocationPermissionGranted(context)) {
            return GPSStatusType.NO_PERMISSION;
        }

        return locationTrackingActive ? GPSStatusType.ACTIVE : GPSStatusType.NOT_ACTIVE;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ( requestCode == MY_PERMISSION_ACCESS_LOCATION) {
            // An empty grant array sends neither an authorized nor a denied event.
            if(grantResults.length > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android Q on, both of the first two results must be granted, and a
                    // one-entry array counts as denied. If both are granted but
                    // checkLocationAccess fails, for example with both providers off, neither
                    // event is sent.
                    if (grantResults.length >= 2 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                            grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // Access is checked without requiring active tracking, so a fresh grant
                        // while stopped starts updates and notifies authorization.
                        if (checkLocationAccess()) {
                            startRequestedLocationUpdates(true);
                            notifyGPSServicesAuthorized();
                        }
                    }
                    else {
                        notifyGPSServicesDenied();
                    }
                }
                else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRequestedLocationUpdates(true);
                    notifyGPSServicesAuthorized();
                }
                else {
                    notifyGPSServicesDenied();
                }
            }
        }
    }

    private boolean hasLocationPermissionGranted(Context context) {
        // Either fine or coarse permission is enough.
        return (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

}
