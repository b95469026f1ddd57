package com.bradanor.velocityweather.Map.Layers.TropicalCyclones;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * Options of a {@link TropicalCycloneLayer}.
 */
public class TropicalCycloneLayerOptions extends LayerOptions<TropicalCycloneLayerOptions> {
    private final boolean drawOnlyVisiblePolygons = true;

    /**
     * Shows the reports of the last day.
     */
    public TropicalCycloneLayerOptions() {
        maxAge(24);
    }

    /**
     * @return true when only the shapes in the visible region are drawn, redrawn as the camera moves.
     */
    public boolean isDrawOnlyVisiblePolygons() {
        return drawOnlyVisiblePolygons;
    }
}
