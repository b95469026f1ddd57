package com.bradanor.velocityweather.Map.Layers.NWSAlertPolygons;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * Options of an {@link AlertPolygonsLayer}.
 */
public class AlertPolygonsLayerOptions extends LayerOptions<AlertPolygonsLayerOptions> {
    private final boolean drawOnlyVisiblePolygons = true;

    /**
     * @return true when only the shapes in the visible region are drawn, redrawn as the camera moves.
     */
    public boolean isDrawOnlyVisiblePolygons() {
        return drawOnlyVisiblePolygons;
    }
}
