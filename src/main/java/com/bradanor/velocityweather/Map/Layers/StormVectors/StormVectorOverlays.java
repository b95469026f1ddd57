/*
 * Builds the map option objects for a storm vector from its fan: a centred marker, a line from
 * fromPoint to toPoint, and a polygon over the fan's points. The caller adds them to the map.
 */
package com.bradanor.velocityweather.Map.Layers.StormVectors;

import android.graphics.Color;

import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * The shapes of a storm vector: its marker, its track (from the storm to where it heads, in the
 * type's colour) and the cone it may sweep.
 */
public final class StormVectorOverlays {
    private StormVectorOverlays() {
    }

    public static MarkerOptions createMarkerOptions(LatLng coordinate) {
        return new MarkerOptions().position(coordinate).anchor(0.5f, 0.5f);
    }

    public static PolylineOptions createPolylineOptions(String type, StormVector.Fan fan) {
        // The line colour is looked up by type in the shared colour table, and types not in the
        // table draw grey.
        Integer color = com.bradanor.velocityweather.Core.Resources.vectorColors.get(type);
        // The width is 3 pixels per unit of system display density, so density 2 gives 6 pixels.
        return new PolylineOptions()
                .add(fan.fromPoint, fan.toPoint)
                .color(color != null ? color : Color.GRAY)
                .width(3 * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The same line, with a z-index set on top.
     */
    public static PolylineOptions createPolylineOptions(String type, StormVector.Fan fan, float zIndex) {
        return createPolylineOptions(type, fan).zIndex(zIndex);
    }

    public static PolygonOptions createPolygonOptions(StormVector.Fan fan) {
        // The fill's alpha of 0x40 is 64 out of 255, so the cone is white at about a quarter
        // opacity.
        return new PolygonOptions()
                .addAll(fan.polygonPoints)
                .strokeColor(Color.WHITE)
                .strokeWidth(android.content.res.Resources.getSystem().getDisplayMetrics().density)
                .fillColor(0x40FFFFFF);
    }
}
