package com.sybemex.forecastsdk.ui.maps.pins.interfaces;

import android.content.Context;

import com.google.android.gms.maps.model.Marker;
import com.sybemex.forecastsdk.ui.maps.MetarPinsLayer;
import com.sybemex.forecastsdk.ui.maps.pins.PlacePin;

/**
 * Puts the marker of a pin on a pins layer.
 */
public interface MarkerFactoryInterface {
    Marker createMarker(Context context, MetarPinsLayer pinsLayer, PlacePin pin);
}
