// Plain stand-in for Google Maps (play-services-maps is not a dependency): it draws no map.
package com.google.android.gms.maps.model;

import java.util.Collection;
import java.util.List;

/** A polyline kept by the map that added it. */
public final class Polyline {
    private final PolylineOptions options;
    private final Collection<Object> map;

    public Polyline(PolylineOptions options, Collection<Object> map) {
        this.options = options;
        this.map = map;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public int getColor() {
        return options.color;
    }

    public boolean isVisible() {
        return options.visible;
    }

    public void setVisible(boolean visible) {
        options.visible = visible;
    }

    public float getZIndex() {
        return options.zIndex;
    }

    public void setZIndex(float zIndex) {
        options.zIndex = zIndex;
    }

    public void remove() {
        map.remove(this);
    }
}
