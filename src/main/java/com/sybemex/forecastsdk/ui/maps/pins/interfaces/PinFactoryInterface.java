package com.sybemex.forecastsdk.ui.maps.pins.interfaces;

import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.ui.maps.BSMapLocation;
import com.sybemex.forecastsdk.ui.maps.pins.PlacePin;

/**
 * Makes the pins of the map: for a point with a title, or for a location.
 */
public interface PinFactoryInterface {
    PlacePin createPlacePin(String title, String snippet, PlacePin.PinStyle style, LatLng latLng);

    PlacePin createPlacePin(BSMapLocation location, PlacePin.PinStyle style, boolean loadBasicsOnly);
}
