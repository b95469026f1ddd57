// Plain stand-in for Google Maps (play-services-maps is not a dependency): it draws no map.
package com.google.android.gms.maps.model;

import java.util.Collection;

/** Kept by the map that added it. */
public final class TileOverlay {
    private final Collection<Object> map;

    public TileOverlay(Collection<Object> map) {
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
