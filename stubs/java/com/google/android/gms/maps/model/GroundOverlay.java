// Plain stand-in for Google Maps (play-services-maps is not a dependency): it draws no map.
package com.google.android.gms.maps.model;

import java.util.Collection;

/** An image laid over a latitude/longitude rectangle, kept by the map that added it. */
public final class GroundOverlay {
    private final GroundOverlayOptions options;
    private final Collection<Object> map;

    public GroundOverlay(GroundOverlayOptions options, Collection<Object> map) {
        this.options = options;
        this.map = map;
    }

    public LatLngBounds getBounds() {
        return options.bounds;
    }

    public void setImage(BitmapDescriptor image) {
        options.image = image;
    }

    public float getTransparency() {
        return options.transparency;
    }

    public void setTransparency(float transparency) {
        options.transparency(transparency);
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

    public void remove() {
        map.remove(this);
    }
}
