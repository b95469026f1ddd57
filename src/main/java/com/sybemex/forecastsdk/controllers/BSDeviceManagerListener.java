package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSDeviceLocationModel;

/**
 * Base class whose hooks all do nothing, so listeners override only the device events they need.
 */
public class BSDeviceManagerListener {
    protected void currentLocationGeocoded(BSDeviceLocationModel deviceLocation, double metresMoved) {}

    protected void currentLocationEnabled(BSDeviceLocationModel deviceLocation) {}

    protected void currentLocationDisabled(BSDeviceLocationModel deviceLocation) {}
}
