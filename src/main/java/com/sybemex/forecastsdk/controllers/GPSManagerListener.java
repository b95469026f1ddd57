package com.sybemex.forecastsdk.controllers;

import android.location.Location;

/**
 * Receives the location service state and each new fix from {@link GPSManager}.
 */
public interface GPSManagerListener {
    void servicesStarted();

    void servicesStopped();

    void servicesAuthorized();

    void servicesDenied();

    void locationUpdatedWith(Location location);
}
