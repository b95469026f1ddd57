package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSLocationModel;

/**
 * Base class whose hooks all do nothing, so listeners override only the favourite-location events
 * they need.
 */
public class BSFavLocManagerListener {
    protected void locationAdded(BSLocationModel location) {}

    protected void locationDeleted(String uuid) {}

    protected void alertTappedForLocation(BSLocationModel location) {}

    protected void currentLocationAdded() {}

    protected void locationsRearranged() {}

    protected void locationDisabled(BSLocationModel location) {}

    protected void locationEnabled(BSLocationModel location) {}
}
