package com.bradanor.velocityweather.Map.Layers.SpaghettiPlots;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * Options of a {@link SpaghettiPlotLayer}.
 */
public class SpaghettiPlotLayerOptions extends LayerOptions<SpaghettiPlotLayerOptions> {
    private final boolean drawOnlyVisiblePolygons = true;

    /**
     * Shows the reports of the last day.
     */
    public SpaghettiPlotLayerOptions() {
        maxAge(24);
    }

    /**
     * @return true when only the shapes in the visible region are drawn, redrawn as the camera moves.
     */
    public boolean isDrawOnlyVisiblePolygons() {
        return drawOnlyVisiblePolygons;
    }
}
