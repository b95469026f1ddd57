package com.bradanor.velocityweather.Map.Layers.Sensors;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * Options of a {@link SensorsLayer}.
 */
public class SensorsLayerOptions extends LayerOptions<SensorsLayerOptions> {
}
