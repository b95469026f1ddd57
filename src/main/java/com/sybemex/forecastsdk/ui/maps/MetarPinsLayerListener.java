package com.sybemex.forecastsdk.ui.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Told of taps on the map, on the pins of a {@link MetarPinsLayer} and on their info windows.
 */
public interface MetarPinsLayerListener {
    void metarPinsLayerOnMapClick(LatLng latLng);

    void metarPinsLayerOnMapLongClick(LatLng latLng);

    void metarPinsLayerOnMarkerClick(Marker marker);

    void metarPinsLayerOnInfoWindowClick(Marker marker);
}
