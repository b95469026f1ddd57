package com.bradanor.velocityweather.Map.Layers.Earthquakes;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * Options of an {@link EarthquakesLayer}.
 */
public class EarthquakesLayerOptions extends LayerOptions<EarthquakesLayerOptions> {
}
