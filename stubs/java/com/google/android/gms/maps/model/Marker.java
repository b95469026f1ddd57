// Plain stand-in for Google Maps (play-services-maps is not a dependency): it draws no map.
package com.google.android.gms.maps.model;

import android.graphics.Rect;

import java.util.Collection;

/** A marker kept by the map that added it; remove() takes it off that map. */
public final class Marker {
    private final MarkerOptions options;
    private final Collection<Object> map;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Collection<Object> map) {
        this.options = options;
        this.map = map;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return options.title;
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon = icon;
    }

    public void setAlpha(float alpha) {
        options.alpha = alpha;
    }

    public void setVisible(boolean visible) {
        options.visible = visible;
        if (!visible) infoWindowShown = false;
    }

    public float getZIndex() {
        return options.zIndex;
    }

    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }

    /** The map asks its info window adapter for the view when it next handles this marker. */
    public void showInfoWindow() {
        if (!options.visible || !map.contains(this)) return;
        for (Object o : map) {
            if (o instanceof Marker) ((Marker) o).infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Screen rectangle of the icon when the marker's position is at (x, y); empty without an icon. */
    public Rect iconBounds(int x, int y) {
        if (options.icon == null || !options.visible) return new Rect();
        int w = options.icon.bitmap.getWidth();
        int h = options.icon.bitmap.getHeight();
        int left = x - Math.round(options.anchorU * w);
        int top = y - Math.round(options.anchorV * h);
        return new Rect(left, top, left + w, top + h);
    }

    /** Screen rectangle of an info window of the given size above the marker at (x, y). */
    public Rect infoWindowBounds(int x, int y, int width, int height) {
        Rect icon = iconBounds(x, y);
        int ax = icon.isEmpty() ? x : icon.left + Math.round(options.infoWindowAnchorU * icon.width());
        int ay = icon.isEmpty() ? y : icon.top + Math.round(options.infoWindowAnchorV * icon.height());
        return new Rect(ax - width / 2, ay - height, ax - width / 2 + width, ay);
    }
}
