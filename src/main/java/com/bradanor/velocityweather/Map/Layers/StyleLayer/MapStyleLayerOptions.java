package com.bradanor.velocityweather.Map.Layers.StyleLayer;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * Options of a {@link MapStyleLayer}: the product code of the map style it draws.
 */
public class MapStyleLayerOptions extends LayerOptions<MapStyleLayerOptions> {
    public final String productCode;

    public MapStyleLayerOptions(String productCode) {
        this.productCode = productCode;
    }
}
