/*
 * Defines what a pin controller asks of the screen that hosts it. Queries report map state, look
 * up locations, and hand back the two factories that build pins and markers. Commands move the
 * camera and open a dialog for a pin. Two boolean switches let the host turn long-press queries
 * and view centering on or off.
 */
package com.sybemex.forecastsdk.ui.maps.pins;

import com.bradanor.velocityweather.Map.WeatherMap;
import com.sybemex.forecastsdk.ui.maps.BSMapLocation;
import com.sybemex.forecastsdk.ui.maps.pins.interfaces.MarkerFactoryInterface;
import com.sybemex.forecastsdk.ui.maps.pins.interfaces.PinFactoryInterface;

import java.util.List;

/**
 * The map screen that a {@link PinController} places pins for: its map, locations, factories,
 * settings and camera.
 */
public interface PinControllerDelegate {
    WeatherMap getMap();

    boolean isMapLoaded();

    boolean isMapLapsing();

    BSMapLocation getLocationForID(String id);

    BSMapLocation getActiveLocation();

    BSMapLocation getDeviceLocation();

    List<BSMapLocation> getLocationList();

    PinFactoryInterface getPinFactory();

    MarkerFactoryInterface getMarkerFactory();

    void centerMapOnPin(PlacePin pin);

    void centerMapLocation(double latitude, double longitude);

    /**
     * The same move as the two-argument form, with a zoom level added.
     */
    void centerMapLocation(double latitude, double longitude, float zoom);

    void centerMapOnSavedData();

    boolean shouldUseLongPressQuery();

    boolean shouldUseViewCentering();

    void showLocationConditionsDialog(PlacePin pin);
}
