// Plain stand-in for Google Maps (play-services-maps is not a dependency): it draws no map.
package com.google.android.gms.maps.model;

import java.util.Collection;

/** A polygon kept by the map that added it. */
public final class Polygon {
    private final PolygonOptions options;
    private final Collection<Object> map;

    public Polygon(PolygonOptions options, Collection<Object> map) {
        this.options = options;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
