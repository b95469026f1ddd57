package com.bradanor.velocityweather.Map.Layers.Sensors.Basic;

import com.bradanor.velocityweather.Map.Layers.Sensors.SensorsLayerOptions;

/**
 * Options of a {@link BasicSensorsLayer}.
 */
public class BasicSensorsLayerOptions extends SensorsLayerOptions {
}
