// Plain stand-in for Google Maps (play-services-maps is not a dependency): it draws no map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
