package com.sybemex.forecastsdk.interfaces;

import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;

/**
 * Supplies the locations a screen shows: the ordered list, lookups and the active, selected and
 * device locations.
 */
public interface BSLocationDataSource {
    List<BSLocationModel> getOrderedLocationList(boolean includeDevice);

    BSLocationModel getLocationForId(String uuid);

    BSLocationModel getSelectedLocation();

    BSLocationModel getActiveLocation();

    void clearSelectedLocation();

    BSLocationModel getDeviceLocation();
}
