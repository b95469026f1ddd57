/*
 * Answers location queries by delegating to other singletons. The ordered list starts from the
 * favorites manager, gets the device location put in front when the device manager allows it, and
 * is then reordered by the active location manager. Lookup by id goes to favorites, while the
 * selected and active locations go to the active location manager.
 */
package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;

/**
 * Location data source that combines the favorite locations, the device location and the
 * active location managers.
 */
public class BSLocationManager implements BSLocationDataSource {

    @Override
    public List<BSLocationModel> getOrderedLocationList(boolean returnDevice) {
        List<BSLocationModel> sortedLocationArray = BSFavLocManager.getInstance().getLocations();

        // This gives null unless the device location has valid coordinates and is user enabled;
        // server registration is not required.
        BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
        if (deviceLocation != null && returnDevice == true) {
            // The device location is only added when the caller asks for it.
            sortedLocationArray.add(0, deviceLocation);
        }

        //if there is an active location set, move it to the front of the list
        BSActiveLocationManager.getInstance().moveActiveToFront(sortedLocationArray);

        return sortedLocationArray;
    }

    @Override
    public BSLocationModel getLocationForId(String originId) {
        return BSFavLocManager.getInstance().getLocationForId(originId);
    }

    @Override
    public BSLocationModel getSelectedLocation() {
        return BSActiveLocationManager.getInstance().getSelectedLocation();
    }

    @Override
    public BSLocationModel getActiveLocation() {
        return BSActiveLocationManager.getInstance().getActiveLocation();
    }

    @Override
    public void clearSelectedLocation() {
        BSActiveLocationManager.getInstance().clearSelected();
    }

    @Override
    public BSLocationModel getDeviceLocation() {
        // Same filter as the ordered list, so with returnDevice true, the device appears in that
        // list exactly when this is non-null.
        return BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
    }
}
