// Plain stand-in for Google Maps (play-services-maps is not a dependency): it draws no map.
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A polyline kept by the map that added it. */
public final class Polyline {
    private final PolylineOptions options;
    private final Collection<Object> map;

    public Polyline(PolylineOptions options, Collection<Object> map) {
        this.options = options;
        this.map = map;
    }

    public int getColor() {
        return options.color;
    }

    public void setVisible(boolean visible) {
        options.visible = visible;
    }

    public void setZIndex(float zIndex) {
        options.zIndex = zIndex;
    }

    public void remove() {
        map.remove(this);
    }
}
