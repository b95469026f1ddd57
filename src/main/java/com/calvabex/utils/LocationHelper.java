/*
 * Finds the device's location in two ways, and both store their result in one shared static field
 * that getLocation returns without querying anything. The first is a Play Services client: when it
 * connects, its callback asks the fused provider for the last location and stores it. The second,
 * getLastKnownLocation, asks LocationManager each enabled provider and keeps the fix with the best
 * accuracy. Both ways return early without touching the field unless fine or coarse location
 * permission is granted.
 */
package com.calvabex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.util.List;

/* A Google Play Services helper class */
public class LocationHelper implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient googleApiClient;
    /**
     * Static, so every instance and both static methods read and write this one value.
     */
    private static Location lastLocation = null;

    public LocationHelper() {
    }

    /**
     * Only builds the client with this object as both listeners; nothing here calls connect, so
     * onConnected runs only after the caller connects the client.
     */
    public synchronized void buildGoogleApiClient(Context context) {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w ("MFApp", "Failed to get the location");
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Either fine or coarse permission is enough; the method returns only when both are
        // denied.
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MFApp.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // no location permission granted
            return;
        }

        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(MFApp.getContext());
        // The listener runs when the task succeeds and stores whatever location it delivers, which
        // may be null.
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> lastLocation = location);

        if (lastLocation != null)
            Log.d("MFApp", lastLocation.getProvider() + ": " + lastLocation.getLatitude() + " / " + lastLocation.getLongitude());
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Returns the cached value without a new lookup; it is null until some lookup has stored a
     * location.
     */
    public static Location getLocation() {
        return lastLocation;
    }

    @SuppressLint("MissingPermission")
    public static Location getLastKnownLocation(Context context) {
        // Permission is checked against MFApp's context, while the LocationManager below comes
        // from the passed context's application context.
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MFApp.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            // no location permission granted
            return null;
        try{
            Location l = null;
            LocationManager mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // The true argument limits the list to enabled providers; if none are enabled the loop
            // does nothing and the method returns null.
            List<String> providers = mLocationManager.getProviders(true);
            Location bestLocation = null;
            // pick the most accurate last known location among enabled providers
            for (String provider : providers) {
                l = mLocationManager.getLastKnownLocation(provider);
                if( l == null ) {
                    continue;
                }
                // getAccuracy is a radius in meters, so the smaller value wins: with gps at 12 and
                // network at 30, gps is kept.
                if( bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }
            // When no provider has a fix, the shared field keeps its earlier value and only the
            // return value is null.
            if (bestLocation != null)
            {
                l = bestLocation;
                lastLocation = l;

                if (lastLocation != null)
                    Log.d("MFApp", lastLocation.getProvider() + ": " + lastLocation.getLatitude() + " / " + lastLocation.getLongitude());
            }
            else
            {
                l = null;
                Log.w ("MFApp", "Failed to get the location");
            }
            return l;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
