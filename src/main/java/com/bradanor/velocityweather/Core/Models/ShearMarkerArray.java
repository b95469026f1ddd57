package com.bradanor.velocityweather.Core.Models;

import java.util.List;

/**
 * The list of ShearMarker items that a request delivers.
 */
public class ShearMarkerArray extends APIList<ShearMarker> {
    public ShearMarkerArray(List<ShearMarker> items) {
        super(items);
    }
}
